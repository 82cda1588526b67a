/*
 * Lists, in priority order, which manifest headers name a module, its required modules and its web
 * module name; a lazily built shared default uses one standard header for each.
 */
package com.alipay.sofa.runtime.spi.deployment;

import java.util.ArrayList;
import java.util.List;

public class DeploymentDescriptorConfiguration {
    private List<String> moduleNameIdentities = new ArrayList<String>();
    private List<String> requireModuleIdentities = new ArrayList<String>();
    private List<String> webModuleNameIdentities = new ArrayList<String>();

    public DeploymentDescriptorConfiguration(List<String> moduleNameIdentities, List<String> requireModuleIdentities, List<String> webModuleNameIdentities) {
        // Lists are stored as given, not copied, and may be null; descriptors treat null and empty
        // alike.
        this.moduleNameIdentities = moduleNameIdentities;
        this.requireModuleIdentities = requireModuleIdentities;
        this.webModuleNameIdentities = webModuleNameIdentities;
    }

    /**
     * Volatile so the double-checked lazy initialisation below publishes a fully built instance to
     * other threads.
     */
    private static volatile DeploymentDescriptorConfiguration defaultDeploymentConfiguration = null;
    public static DeploymentDescriptorConfiguration getDefault() {
        if(defaultDeploymentConfiguration == null) {
            synchronized (DeploymentDescriptorConfiguration.class) {
                // Checked again under the lock so concurrent first callers create only one
                // default.
                if(defaultDeploymentConfiguration == null) {
                    List<String> moduleNameIdentities = new ArrayList<String>();
                    moduleNameIdentities.add(DeploymentConstants.MODULE_NAME);
                    List<String> requireModuleIdentities = new ArrayList<String>();
                    requireModuleIdentities.add(DeploymentConstants.APPLICATION_REQUIRE_MODULE);
                    List<String> webModuleNameIdentities = new ArrayList<String>();
                    webModuleNameIdentities.add(DeploymentConstants.WEB_MODULE_NAME);
                    defaultDeploymentConfiguration = new DeploymentDescriptorConfiguration(moduleNameIdentities, requireModuleIdentities, webModuleNameIdentities);
                }
            }
        }
        return defaultDeploymentConfiguration;
    }

    public List<String> getModuleNameIdentities() {
        // Returns the stored list itself, so changes made through it affect every descriptor
        // sharing this configuration, including the default.
        return moduleNameIdentities;
    }

    public List<String> getRequireModuleIdentities() {
        return requireModuleIdentities;
    }

    public List<String> getWebModuleNameIdentities() {
        return webModuleNameIdentities;
    }
}
