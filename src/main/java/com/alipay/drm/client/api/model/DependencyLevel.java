/*
 * Dependency strengths rise from NONE at 0 to EAGER at 300; NOT_ASSIGNED is a negative value that
 * DAttribute uses as its default.
 */
package com.alipay.drm.client.api.model;

/**
 * 动态属性依赖强度等级
 */
public interface DependencyLevel {

	public static final int NOT_ASSIGNED = -12345;

	public static final int NONE   = 0;
	
    public static final int ASYNC   = 50;

	public static final int WEAK   = 100;

	public static final int STRONG = 200;

	public static final int EAGER  = 300;

}
