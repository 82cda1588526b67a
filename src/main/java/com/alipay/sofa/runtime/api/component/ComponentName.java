package com.alipay.sofa.runtime.api.component;

/**
 * Name of a component: its type name and its own name, written as "type:name".
 */
public class ComponentName {

    private final String rawName;

    public ComponentName(String typeName, String name) {
        this.rawName = typeName + ":" + name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComponentName && rawName.equals(((ComponentName) obj).rawName);
    }

    @Override
    public int hashCode() {
        return rawName.hashCode();
    }

    @Override
    public String toString() {
        return rawName;
    }
}
