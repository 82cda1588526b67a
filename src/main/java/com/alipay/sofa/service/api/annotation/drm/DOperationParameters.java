/*
 * Deprecated method annotation, readable at runtime, that groups DOperationParameter entries in
 * one array; if no value is given, the array is empty.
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
public @interface DOperationParameters {
	
	public DOperationParameter[] value() default {};

}
