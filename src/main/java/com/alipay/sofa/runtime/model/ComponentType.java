package com.alipay.sofa.runtime.model;

/**
 * Type of a component, such as "service" or "spring". Types are equal when their names are.
 */
public class ComponentType {

    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComponentType && name.equals(((ComponentType) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
