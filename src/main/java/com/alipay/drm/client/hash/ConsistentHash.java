package com.alipay.drm.client.hash;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A hash ring: each node stands at virtualNodes points (the MD5 hash of its name and the point's
 * number); a key goes to the first node at or after the key's hash, round the ring.
 */
public class ConsistentHash<T extends HashNode> {

    private final HashFunction         hashFunction = new MD5HashFunction();

    private final SortedMap<Integer, T> ring         = new TreeMap<Integer, T>();

    public ConsistentHash(int virtualNodes, List<T> nodes) {
        for (T node : nodes) {
            for (int i = 0; i < virtualNodes; i++) {
                ring.put(hashFunction.hash(node.getNodeName() + "#" + i), node);
            }
        }
    }

    /** null when the ring has no node. */
    public T getNodeFor(String key) {
        if (ring.isEmpty()) {
            return null;
        }
        SortedMap<Integer, T> tail = ring.tailMap(hashFunction.hash(key));
        return tail.isEmpty() ? ring.get(ring.firstKey()) : tail.get(tail.firstKey());
    }
}
