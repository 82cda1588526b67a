/*
 * Type-level, runtime-visible marker with five string elements, all empty by default; the
 * manager's register methods return null for any object whose class lacks it.
 */
package com.alipay.sofa.service.api.annotation.drm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface DResource {
	
	String id() default "";

	String domain() default "";

	String group() default "";

	String version() default "";
	
	String description() default "";
}
