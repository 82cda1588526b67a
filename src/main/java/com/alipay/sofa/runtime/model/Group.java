/*
 * Holds a contract group's name as a value: equality, hash code and string form all come from the
 * name alone, so groups with equal names match as map keys.
 */
package com.alipay.sofa.runtime.model;

/**
 * Group of a contract.
 */
public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Group && name.equals(((Group) obj).name);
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
