/*
 * Deprecated marker with no elements; lacking @Retention, it keeps the default class-file
 * retention.
 */
package com.alipay.sofa.service.api.annotation.drm;

@Deprecated
public @interface DOperationParameter {
}
