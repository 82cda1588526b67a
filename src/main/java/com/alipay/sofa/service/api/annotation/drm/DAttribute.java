/*
 * Marks a method, readable by reflection at runtime, with a display name, default value and
 * description for an attribute; all three default to the empty string.
 */
package com.alipay.sofa.service.api.annotation.drm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface DAttribute {
	
	/**
	 * 属性的显示名称
	 * @return
	 */
	String name() default "";
	
	/**
	 * 属性默认值
	 * @return
	 */
	String defaultValue() default "";
	
	/**
	 * 属性描述
	 * @return
	 */
	String description() default "";
}
