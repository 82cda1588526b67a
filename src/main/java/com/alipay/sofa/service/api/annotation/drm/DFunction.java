/*
 * Marks a method at runtime with a FunctionType, either update or reset; unlike the sibling
 * annotations it has no default, so every use must set one.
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
public @interface DFunction {

	FunctionType type(); 
}
