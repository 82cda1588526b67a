/*
 * Holds one string constant that marks a middleware value as shared.
 */
package com.alipay.sofa.runtime.common;

public class ShareMiddlewareValueConstants {
    public static final String SHARED_MIDDLEWARE_VALUE = "shared";
}
