package com.alipay.sofa.runtime.spi.service;

/**
 * Processes a reference's proxy after it is created.
 */
public interface ReferencePostProcessor {
}
