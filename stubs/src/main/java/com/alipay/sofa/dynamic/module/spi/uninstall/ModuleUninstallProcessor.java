// Stand-in for the dynamic module SPI (com.alipay.sofa.dynamic.module.spi), which no registry
// serves: written from its callers; what a part does when the container uninstalls a module.
package com.alipay.sofa.dynamic.module.spi.uninstall;

public interface ModuleUninstallProcessor {

    /**
     * @param moduleUniqueName the module's name
     * @param classloader the module's class loader
     */
    void uninstall(String moduleUniqueName, Object classloader);

    /**
     * Processors run in ascending order.
     */
    int getOrder();
}
