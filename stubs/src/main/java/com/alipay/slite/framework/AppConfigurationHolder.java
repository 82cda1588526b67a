/* Stand-in for the outside slite container SPI (not served by any registry): the container's own settings, set by the container before it loads its extensions. */
package com.alipay.slite.framework;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

public class AppConfigurationHolder {

    public static volatile AppConfiguration config;
}
