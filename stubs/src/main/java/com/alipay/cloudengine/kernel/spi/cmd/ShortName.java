/* Stand-in for the outside cloudengine application container's console SPI (not served by any registry): marks a provider's _short method as the short name of the command it names. */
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
