package com.alipay.sofa.runtime.spi.deployment;

import java.io.InputStream;
import java.util.List;
import java.util.jar.Manifest;

/**
 * A module's deployment: a jar or a classes folder.
 */
public interface DeploymentDescriptor extends Comparable<DeploymentDescriptor> {

    String getName();

    String getPath();

    String getModuleName();

    Manifest getManifest();

    List<String> getPackages();

    InputStream getDeploymentFragment();
}
