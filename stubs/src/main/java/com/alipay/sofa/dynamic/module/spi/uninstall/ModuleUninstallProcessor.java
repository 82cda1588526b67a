/* Stand-in for the outside sofa dynamic module SPI (not served by any registry): what a part does when the container uninstalls a module. */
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
