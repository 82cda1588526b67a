package com.alipay.drm.client.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DRM管理目标，必须和JMX注册的目标对应
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DObject {

	/**
	 * Identification
	 * @return
	 */
	public String id() default "";

	/**
	 * Region
	 * @return
	 */
	public String region() default "Alipay";

	/**
	 * AppName
	 * @return
	 */
	public String appName() default "";

	/**
	 * Description
	 * @return
	 */
	public String description() default "";

}
