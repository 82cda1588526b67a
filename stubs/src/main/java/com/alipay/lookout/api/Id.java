/* Stand-in for the outside lookout metrics library (not served by any registry): a metric id. */
package com.alipay.lookout.api;

import java.util.Map;
import java.util.TreeMap;

/**
 * A name and tags.
 */
public class Id {

    private final String              name;

    private final Map<String, String> tags;

    Id(String name, Map<String, String> tags) {
        this.name = name;
        this.tags = tags == null ? new TreeMap<String, String>() : new TreeMap<String, String>(tags);
    }

    public Id withTags(Map<String, String> more) {
        Map<String, String> all = new TreeMap<String, String>(tags);
        all.putAll(more);
        return new Id(name, all);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && name.equals(((Id) o).name) && tags.equals(((Id) o).tags);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + tags.hashCode();
    }

    @Override
    public String toString() {
        return name + tags;
    }
}
