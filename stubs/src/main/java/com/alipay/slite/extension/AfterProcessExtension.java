// Stand-in for the lite container's SPI (com.alipay.slite): a hook the container runs after an
// application has started.
package com.alipay.slite.extension;

public interface AfterProcessExtension {

    /**
     * @param context the application's runtime context
     */
    void process(Object context);
}
