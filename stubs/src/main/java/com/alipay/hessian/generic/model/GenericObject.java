/* Stand-in for the outside hessian generic model library (not served by any registry): an object of a class the holder need not have, as its class name and its fields by name. */
package com.alipay.hessian.generic.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericObject {

    private final String              type;

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public GenericObject(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    public void putField(String name, Object value) {
        fields.put(name, value);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return type + fields;
    }
}
