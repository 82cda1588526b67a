/*
 * Deprecated method annotation, visible through reflection at runtime, that carries a single
 * description of the operation, empty unless set.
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
public @interface DOperation {
	
	/**
	 * 方法描述
	 * @return
	 */
	String desc() default "";
}
