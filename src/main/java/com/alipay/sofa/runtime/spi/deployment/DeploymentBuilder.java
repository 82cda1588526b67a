/*
 * Chooses a descriptor type from the file. A non-directory whose name ends in .jar becomes a
 * JarDeploymentDescriptor, and a directory whose name ends in classes becomes a
 * FileDeploymentDescriptor. Anything else fails with an unchecked exception naming the absolute
 * path.
 */
package com.alipay.sofa.runtime.spi.deployment;

import java.io.File;

/**
 * build deployment instance from file
 */
public class DeploymentBuilder {

    public static DeploymentDescriptor build(File file, DeploymentDescriptorConfiguration deploymentDescriptorConfiguration) {
        // No class loader is passed on.
        return build(file, deploymentDescriptorConfiguration, null);
    }

    public static DeploymentDescriptor build(File file, DeploymentDescriptorConfiguration deploymentDescriptorConfiguration, ClassLoader classLoader) {
        if (file.getName().endsWith(".jar") && !file.isDirectory()) {
            return new JarDeploymentDescriptor(file, deploymentDescriptorConfiguration, classLoader);
        } else if (file.getName().endsWith("classes") && file.isDirectory()) {
            return new FileDeploymentDescriptor(file, deploymentDescriptorConfiguration, classLoader);
        } else {
            throw new RuntimeException("Unsupported file path: " + file.getAbsolutePath());
        }
    }

}
