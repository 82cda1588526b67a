/*
 * Names one operation and links it back to the Interface that declares it.
 */
package com.alipay.sofa.runtime.model;

public interface Operation {

    public String getName();

    public Interface getInterface();
}
