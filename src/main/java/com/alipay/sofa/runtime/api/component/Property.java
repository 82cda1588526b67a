/*
 * Pairs a name with a value. Both are set in the constructor, and no setters exist.
 */
package com.alipay.sofa.runtime.api.component;

/**
 * A named property of a component.
 */
public class Property {

    private String name;

    private Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
