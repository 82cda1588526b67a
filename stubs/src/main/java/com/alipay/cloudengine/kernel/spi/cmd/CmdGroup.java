/* Stand-in for the outside cloudengine application container's console SPI (not served by any registry): the group a console command belongs to. */
package com.alipay.cloudengine.kernel.spi.cmd;

public enum CmdGroup {
    resource
}
