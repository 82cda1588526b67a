// Stand-in for the lite container's SPI (com.alipay.slite): the container's own settings, set by
// the container before it loads its extensions.
package com.alipay.slite.framework;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

public class AppConfigurationHolder {

    public static volatile AppConfiguration config;
}
