/*
 * Manifest header names and paths inside a module, used to locate its metadata, Spring XML, merge
 * XML and deployment fragment.
 */
package com.alipay.sofa.runtime.spi.deployment;

public interface DeploymentConstants {
    String MODULE_NAME               = "Module-Name";
    String SPRING_PARENT             = "Spring-Parent";
    String APPLICATION_REQUIRE_MODULE = "Require-Module";
    String APPLICATION               = "APPLICATION";
    /**
     * Relative to the module root; FileDeploymentDescriptor searches it recursively for .xml
     * files.
     */
    String SPRING_CONTEXT_PATH       = "META-INF/spring";

    String MERGE_SPRING_CONTEXT_PATH = "MERGE-INF";

    String DEPLOYMENT_FRAGMENT       = "OSGI-INF/deployment-fragment.xml";

    String MANIFEST_PATH             = "META-INF/MANIFEST.MF";

    String WEB_MODULE_NAME           = "Web-Module-Name";
}
