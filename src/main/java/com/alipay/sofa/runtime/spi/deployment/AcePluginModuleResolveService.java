/*
 * Resolves a file into deployment descriptors, using the given header configuration.
 */
package com.alipay.sofa.runtime.spi.deployment;

import java.io.File;
import java.util.List;

public interface AcePluginModuleResolveService {

    List<DeploymentDescriptor> resolveModules(File file, DeploymentDescriptorConfiguration configuration);
}
