/* Stand-in for the outside cloudengine application container's console SPI (not served by any registry): describes a console command (a provider's _name method) for the help. */
package com.alipay.cloudengine.kernel.spi.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CmdDescriptrion {

    /** what the command does */
    String des();

    /** its arguments */
    String bnf() default "";

    CmdGroup group();
}
