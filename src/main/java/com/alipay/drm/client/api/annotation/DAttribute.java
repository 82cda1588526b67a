package com.alipay.drm.client.api.annotation;

import com.alipay.drm.client.api.model.DependencyLevel;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态属性
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DAttribute {

	/**
	 * 动态属性名
	 * 
	 * @return
	 */
	public String name() default "";

	/**
	 * 动态属性描述
	 * 
	 * @return
	 */
	public String description() default "";

	/**
	 * 动态属性作用域
	 * @return
	 */
	public String globalScope() default "";

	/**
	 * 依赖强度
	 * @return
	 */
	public int dependency() default DependencyLevel.NOT_ASSIGNED;

	/**
	 * 策略定义
	 * @return
	 */
	public DrmPolicyEnum policy() default DrmPolicyEnum.DEFAULT;

}
