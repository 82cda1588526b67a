package com.alipay.sofa.runtime.api.binding;

/**
 * Type of a binding, such as "tr". Two binding types are equal when their names are.
 */
public class BindingType {

    private final String type;

    public BindingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BindingType && type.equals(((BindingType) obj).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
