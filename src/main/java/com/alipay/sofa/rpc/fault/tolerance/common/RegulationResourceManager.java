/*
 * Keeps one concurrent address set per data id and applies each push to it. Removals are applied
 * before additions, so an address named in both lists ends up present.
 */
package com.alipay.sofa.rpc.fault.tolerance.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The provider addresses fault-tolerance regulation watches, per subscribed data id, kept as the
 * registry pushes them.
 */
public class RegulationResourceManager {

    private static final Map<String, Set<String>> RESOURCES = new ConcurrentHashMap<String, Set<String>>();

    public static void processResource(String dataId, List<String> add, List<String> remove) {
        Set<String> addresses = RESOURCES.get(dataId);
        // putIfAbsent followed by a re-read makes racing first pushes for one data id share a
        // single set.
        if (addresses == null) {
            RESOURCES.putIfAbsent(dataId, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
            addresses = RESOURCES.get(dataId);
        }
        // A null list is skipped, so a push may carry only additions or only removals.
        if (remove != null) {
            addresses.removeAll(remove);
        }
        if (add != null) {
            addresses.addAll(add);
        }
    }
}
