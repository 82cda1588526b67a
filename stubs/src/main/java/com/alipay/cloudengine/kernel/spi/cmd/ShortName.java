// Stand-in for the application container's console SPI (com.alipay.cloudengine.kernel.spi.cmd):
// marks a command provider's _short method as the short name of the command it names.
package com.alipay.cloudengine.kernel.spi.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ShortName {

    /** the command this one is the short name of */
    String name();
}
