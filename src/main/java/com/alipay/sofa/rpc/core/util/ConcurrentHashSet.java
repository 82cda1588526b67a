/*
 * Backs a Set with a ConcurrentHashMap whose keys are the elements and whose values are always
 * TRUE. Threads may add, remove and iterate at once, and its iterators never throw
 * ConcurrentModificationException. A null element is rejected with NullPointerException.
 */
package com.alipay.sofa.rpc.core.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set that threads may change while others read it.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    @Override
    public boolean add(E e) {
        // put returns the previous value, so null means the element is new; adding the same
        // element twice returns false the second time.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
