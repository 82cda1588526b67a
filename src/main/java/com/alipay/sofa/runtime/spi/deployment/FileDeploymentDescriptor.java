/*
 * Deployment descriptor for an unpacked module directory. It reads META-INF/MANIFEST.MF from the
 * directory and caches it, and it derives package names from the .class files found beneath it. It
 * opens every .xml file under META-INF/spring and MERGE-INF as an input stream keyed by absolute
 * path. The module name from the manifest also serves as its name.
 */
package com.alipay.sofa.runtime.spi.deployment;

import com.alipay.sofa.runtime.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

public class FileDeploymentDescriptor extends AbstractDeploymentDescriptor {

    public FileDeploymentDescriptor() {
    }

    public FileDeploymentDescriptor(File file) {
        super(file);
    }

    public FileDeploymentDescriptor(File file, DeploymentDescriptorConfiguration deploymentDescriptorConfiguration,
                                    ClassLoader classLoader) {
        super(file, deploymentDescriptorConfiguration, classLoader);
    }

    /**
     * @see com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor#getManifest()
     */
    public Manifest getManifest() {
        // Once loaded, the manifest is cached; a missing file is not cached, so each call checks
        // again.
        if (mf != null) {
            return mf;
        }

        File mfFile = new File(deployFile, DeploymentConstants.MANIFEST_PATH);
        if (!mfFile.exists()) {
            return null;
        }

        FileUtils.checkManifestEnding(mfFile);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mfFile);
            mf = new Manifest(fis);
            return mf;

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            if (fis != null) {
                closeQuietly(fis);
            }
        }

    }

    /**
     * Depth-first walk that adds every file ending in suffix and descends into all subdirectories.
     */
    private void listFiles(List<File> subFiles, File parent, String suffix) {
        File[] files = parent.listFiles();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(suffix)) {
                subFiles.add(f);
            } else if (f.isDirectory()) {
                listFiles(subFiles, f, suffix);
            }
        }
    }

    /**
     * @see com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor#getPackages()
     */
    @Override
    public List<String> getPackages() {
        List<File> classesFile = new ArrayList<File>();
        listFiles(classesFile, deployFile, ".class");

        List<String> packages = new ArrayList<String>();
        for (File clazzFile : classesFile) {
            // Path relative to the module root. Example: root /m/classes and
            // /m/classes/com/foo/A.class give com/foo/A.class, then com.foo.
            String pkg = clazzFile.getAbsolutePath().substring(
                deployFile.getAbsolutePath().length() + 1);
            int index = pkg.lastIndexOf(File.separator);
            // Classes directly in the root have no separator and are skipped; the list gets one
            // entry per class file, so a package repeats.
            if (index > 0) {
                pkg = pkg.substring(0, index);
                pkg = pkg.replace(File.separatorChar, '.');
                packages.add(pkg);
            }
        }
        return packages;
    }

    public String getName() {

        // Uses the manifest module name rather than the directory name, so toString returns it
        // too, and null when no name header is present.
        return getModuleName();
    }

    public void loadSpringXMLs() {
        this.springXmls = doLoadXml(DeploymentConstants.SPRING_CONTEXT_PATH);
        // Each call opens new streams for both maps, replacing any earlier ones.
        this.mergeXmls = doLoadXml(DeploymentConstants.MERGE_SPRING_CONTEXT_PATH);
    }

    private Map<String, InputStream> doLoadXml(String path) {
        Map<String, InputStream> xmls = new HashMap<String, InputStream>();
        File springXml = new File(deployFile, path);
        List<File> springFiles = new ArrayList<File>();
        if (springXml.exists()) {
            listFiles(springFiles, springXml, ".xml");
        }

        try {
            for (File f : springFiles) {
                // Streams are opened here and handed to the caller, who must close them.
                xmls.put(f.getAbsolutePath(), new FileInputStream(f));
            }

            return xmls;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public InputStream getDeploymentFragment() {
        File fragXml = new File(deployFile, DeploymentConstants.DEPLOYMENT_FRAGMENT);

        try {
            // Null when the module has no deployment fragment; otherwise a newly opened stream
            // that the caller must close.
            if (!fragXml.exists()) {
                return null;
            }
            return new FileInputStream(fragXml);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

}
