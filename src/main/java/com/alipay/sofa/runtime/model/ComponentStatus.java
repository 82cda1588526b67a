package com.alipay.sofa.runtime.model;

/**
 * Life cycle state of a component.
 */
public enum ComponentStatus {
    UNREGISTERED, REGISTERED, RESOLVED, ACTIVATED
}
