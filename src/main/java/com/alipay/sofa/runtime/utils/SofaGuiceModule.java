package com.alipay.sofa.runtime.utils;

import com.google.inject.AbstractModule;

/**
 * sofa Guice Module
 *
 */
public abstract class SofaGuiceModule extends AbstractModule {

}
