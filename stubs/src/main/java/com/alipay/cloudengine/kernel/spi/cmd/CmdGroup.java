// Stand-in for the application container's console SPI (com.alipay.cloudengine.kernel.spi.cmd):
// the group a console command belongs to.
package com.alipay.cloudengine.kernel.spi.cmd;

public enum CmdGroup {
    resource
}
