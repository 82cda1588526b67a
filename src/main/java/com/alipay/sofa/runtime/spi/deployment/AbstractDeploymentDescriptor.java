/*
 * Base deployment descriptor that reads module metadata from a manifest supplied by subclasses
 * through getManifest, using the header names listed in a DeploymentDescriptorConfiguration.
 * Header values go through getFormattedBundleInfo, which splits on commas and drops any ';'
 * parameters, and the module name, web module name, required modules, Spring-Parent and symbolic
 * name are all built on it. Subclasses fill springXmls and mergeXmls in loadSpringXMLs, which the
 * stream getters call before returning. Timing, attributes, installed XML names and the two Spring
 * contexts are plain mutable state set by callers.
 */
package com.alipay.sofa.runtime.spi.deployment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public abstract class AbstractDeploymentDescriptor implements DeploymentDescriptor {

    protected File                          deployFile;

    protected Manifest                      mf;

    /**
     * sub spring context of this deployment, not the same as parent context
     */
    protected ApplicationContext            applicationContext;

    /**
     * parent spring context of this deployment, not the same as sub context
     */
    protected ApplicationContext            parentApplicationContext;

    protected Map<String, InputStream>      springXmls;

    protected Map<String, InputStream>      mergeXmls;

    protected Map<String, Object>           properties              = new HashMap<String, Object>();

    /**
     * installed spring xmls
     */
    protected List<String>                  installedXmls           = new ArrayList<String>();

    /**
     * Set by startDeploy; deployFinish derives elapsedTime from it, so startDeploy must run first
     * or the elapsed time is measured from zero.
     */
    protected long                          startTime;

    protected long                          elapsedTime;

    protected boolean                       isLib;

    protected boolean                       isLibrary;
    
    /**
     * Only set by the File-taking constructors; the no-argument constructor leaves it null, and
     * the header lookups below read it.
     */
    private DeploymentDescriptorConfiguration deploymentDescriptorConfiguration;

    protected ClassLoader classLoader = null;

    public AbstractDeploymentDescriptor() {
    }

    /**
     * Uses the default header configuration and no class loader.
     */
    public AbstractDeploymentDescriptor(File file) {
        this.deployFile = file;
        deploymentDescriptorConfiguration = DeploymentDescriptorConfiguration.getDefault();
    }

    public AbstractDeploymentDescriptor(File file, DeploymentDescriptorConfiguration deploymentDescriptorConfiguration,
                                        ClassLoader classLoader) {
        this.deployFile = file;
        this.classLoader = classLoader;
        // A null configuration falls back to the shared default headers Module-Name,
        // Require-Module and Web-Module-Name.
        if (deploymentDescriptorConfiguration == null) {
            this.deploymentDescriptorConfiguration = DeploymentDescriptorConfiguration.getDefault();
        } else {
            this.deploymentDescriptorConfiguration = deploymentDescriptorConfiguration;
        }
    }

    public void setLib(boolean isLib) {
        this.isLib = isLib;
    }

    public void setLibrary(boolean isLibrary) {
        this.isLibrary = isLibrary;
    }

    public void startDeploy() {
        startTime = System.currentTimeMillis();
    }

    public void deployFinish() {
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public Object getAttribute(String key) {
        return this.properties.get(key);
    }

    public void setAttribute(String key, Object value) {
        this.properties.put(key, value);
    }

    public Map<String, InputStream> getMergeContextAsStream() {
        // Calls loadSpringXMLs on every call, so each call replaces the stored map with a freshly
        // loaded one.
        loadSpringXMLs();
        return this.mergeXmls;
    }

    public Map<String, InputStream> getSpringContextAsStream() {
        loadSpringXMLs();
        return this.springXmls;
    }

    public abstract void loadSpringXMLs();

    public boolean isSpringPowered() {
        // Web modules count as Spring powered without loading any XML.
        if (isWebModule()) {
            return true;
        }
        // XMLs are loaded here at most once; a map already set by an earlier load is reused.
        if (springXmls == null) {
            loadSpringXMLs();
        }
        return !springXmls.isEmpty();
    }

    private String getBundleInfo(String key) {
        return getHeaderValue(getManifest(), key);
    }

    private String getHeaderValue(Manifest mf, String key) {
        return getTrimmedValue(mf, key);
    }

    private String getTrimmedValue(Manifest mf, String key) {
        // No manifest means no header value.
        if (mf == null) {
            return null;
        }

        String ret = mf.getMainAttributes().getValue(key);

        return ret == null ? null : ret.trim();
    }

    /**
     * Reads one main manifest header and turns it into a list: the value is split by the splitter
     * regex, and each item is cut at the first cutBegin character and trimmed. Example:
     * 'a.b;version=1, c' with ',' and ';' gives [a.b, c]. Returns null when the header is missing
     * or empty.
     */
    private List<String> getFormattedBundleInfo(String key, String splitter, char cutBegin) {
        String ret = getBundleInfo(key);
        if (ret == null || ret.length() == 0) {
            return null;
        }

        String[] array = ret.split(splitter);

        List<String> list = new ArrayList<String>(array.length);
        for (String item : array) {
            int idx = item.indexOf(cutBegin);
            if (idx > -1) {
                item = item.substring(0, idx);
            }
            list.add(item.trim());
        }

        return list;
    }

    public String getModuleName() {
        // Tries each configured header in order; the first that yields a non-empty list wins, and
        // its first entry is the module name.
        List<String> moduleNameIdentities = deploymentDescriptorConfiguration.getModuleNameIdentities();
        if(moduleNameIdentities == null || moduleNameIdentities.size() == 0) {
            return null;
        }
        List<String> name = null;
        for (String moduleNameIdentity : moduleNameIdentities) {
            name = getFormattedBundleInfo(moduleNameIdentity, ",", ';');
            if (name != null && name.size() > 0) {
                break;
            }
        }
        return name == null ? null : name.get(0);
    }

    public String getSpringParent() {

        // Only the first listed Spring-Parent entry is used.
        List<String> name = getFormattedBundleInfo(DeploymentConstants.SPRING_PARENT, ",", ';');

        return name == null ? null : name.get(0);
    }

    public List<String> getRequiredBundles() {
        // Returned as is, empty, when no require headers are configured; Spring-Parent is then not
        // added.
        List<String> requires = new ArrayList<String>();

        List<String> requireModuleIdentities = deploymentDescriptorConfiguration.getRequireModuleIdentities();
        if(requireModuleIdentities == null || requireModuleIdentities.size() == 0) {
            return requires;
        }
        // The first configured header with a non-empty list wins. If headers are configured but
        // none is present, requires ends up null and stays null unless a Spring-Parent is
        // declared.
        for (String requireModuleIdentity : requireModuleIdentities) {
            requires = getFormattedBundleInfo(requireModuleIdentity, ",", ';');
            if (requires != null && requires.size() > 0) {
                break;
            }
        }

        /**
         * the Spring-Parent module, if declared, is also a required bundle
         */
        String springParent = getSpringParent();
        if (springParent != null) {
            if (requires == null) {
                requires = new ArrayList<String>(1);
            }
            // Appended after the modules taken from the require header.
            requires.add(springParent);
        }

        return requires;
    }

    public boolean isWebModule() {
        // True when a configured web module header has non-whitespace text.
        return StringUtils.hasText(getWebModuleName());
    }

    public String getPath() {
        String path = null;
        if (deployFile != null) {
            // Absolute path of the deployed file, or null when there is none; any failure
            // resolving it is rethrown unchecked.
            try {
                path = deployFile.getAbsolutePath();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return path;
    }

    public String getName() {
        return deployFile.getName();
    }

    public File getLocation() {
        return this.deployFile;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getParentApplicationContext() {
        return parentApplicationContext;
    }

    public void setParentApplicationContext(ApplicationContext parentApplicationContext) {
        this.parentApplicationContext = parentApplicationContext;
    }

    public boolean isLib() {
        return this.isLib;
    }

    public boolean isLibrary() {
        return this.isLibrary;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getWebModuleName() {
        // Same first-match rule as getModuleName, applied to the configured web module headers.
        List<String> webModuleNameIdentities = deploymentDescriptorConfiguration.getWebModuleNameIdentities();
        if(webModuleNameIdentities == null || webModuleNameIdentities.size() == 0) {
            return null;
        }
        List<String> name = null;
        for (String webModuleNameIdentity : webModuleNameIdentities) {
            name = getFormattedBundleInfo(webModuleNameIdentity, ",", ';');
            if (name != null && name.size() > 0) {
                break;
            }
        }
        return name == null ? null : name.get(0);
    }

    public void addInstalledSpringXml(String fileName) {
        installedXmls.add(fileName);
    }

    public List<String> getInstalledSpringXml() {
        // Sorts the stored list in place and returns the list itself, so later additions show up
        // in it.
        Collections.sort(installedXmls);
        return installedXmls;
    }

    /**
     * Orders descriptors by module name. If either side has no module name, this fails with a
     * message listing the expected manifest headers.
     */
    public int compareTo(DeploymentDescriptor o) {
        // The other descriptor is checked first, so when both lack a name the message names the
        // other one's path.
        if (o.getModuleName() == null) {
            throw new RuntimeException(o.getPath() + "的 MANIFEST.MF 中未定义" + getModuleNameIdentityString() + "属性");
        }
        if (this.getModuleName() == null) {
            throw new RuntimeException(this.getPath() + "的 MANIFEST.MF 中未定义" + getModuleNameIdentityString() + "属性");
        }
        return this.getModuleName().compareTo(o.getModuleName());
    }

    /**
     * Joins the configured module name headers with ' 或 ' for the error message; for example,
     * [Module-Name, Name2] gives 'Module-Name 或 Name2'. The result is empty when none are
     * configured.
     */
    private String getModuleNameIdentityString() {
        List<String> moduleNameIdentities = deploymentDescriptorConfiguration.getModuleNameIdentities();
        String result = "";
        if(moduleNameIdentities == null || moduleNameIdentities.size() == 0) {
            return result;
        }
        for(int i = 0; i < moduleNameIdentities.size(); i ++) {
            result += moduleNameIdentities.get(i);
            if(i != moduleNameIdentities.size() - 1) {
                result += " 或 ";
            }
        }
        return result;
    }

    public String getSymbolicName() {
        // Reads the OSGi Bundle-SymbolicName header directly rather than through the
        // configuration, keeping only its first entry without directives.
        List<String> name = getFormattedBundleInfo("Bundle-SymbolicName", ",", ';');
        return name == null ? null : name.get(0);
    }
    
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }
}
