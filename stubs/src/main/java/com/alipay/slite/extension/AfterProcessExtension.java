/* Stand-in for the outside slite container SPI (not served by any registry): a hook the container runs after an application has started. */
package com.alipay.slite.extension;

public interface AfterProcessExtension {

    /**
     * @param context the application's runtime context
     */
    void process(Object context);
}
