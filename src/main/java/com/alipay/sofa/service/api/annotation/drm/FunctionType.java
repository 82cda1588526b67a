/*
 * The two kinds a DFunction-marked method can declare: update or reset.
 */
package com.alipay.sofa.service.api.annotation.drm;

@Deprecated
public enum FunctionType {
	
	update, reset;

}
