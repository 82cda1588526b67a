/*
 * Stores a chain's handlers in a list, together with a map from each handler name to its position
 * in that list. Subclasses decide how handlers are ordered and how the chain is walked. The rule
 * kept throughout is that name2index.get(name) is the list index of the handler with that name.
 * getNext and get depend on that rule, and removal re-indexes the list to keep it.
 */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandlerChain;
import com.alipay.sofa.rpc.log.LogCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 抽象处理器链条
 *
 */
public abstract class AbstractHandlerChain implements AddressHandlerChain {

    /**
     * 地址处理器的列表
     */
    protected List<AddressHandler> handlers   = new ArrayList<AddressHandler>();

    /**
     * 地址处理器名称和顺序的对应表，从0开始算起
     */
    protected Map<String, Integer> name2index = new HashMap<String, Integer>();

    public AbstractHandlerChain() {
    }

    @Override
    public AddressHandler getHeadHandler() {
        if (handlers == null || handlers.isEmpty()) {
            return null;
        } else {
            return handlers.get(0);
        }
    }

    /**
     * An unknown name throws a RuntimeException built from log code 04202.
     */
    public AddressHandler get(String name) {
        if (!hasHandler(name)) {
            throw new RuntimeException(
                LogCodes.getLog(
                    "04202",
                    name));
        }

        return handlers.get(name2index.get(name));
    }

    /**
     * Example: with handlers [a, b, c], getNext("b") returns c and getNext("c") returns null. An
     * unknown name fails while unboxing the null index. The method uses the map's size as the list
     * length, which relies on the map and the list holding the same number of entries.
     */
    public AddressHandler getNext(String name) {
        int index = name2index.get(name);
        if (index < name2index.size() - 1) {
            return handlers.get( ++index);
        } else {
            return null;
        }
    }

    public boolean hasHandler(String name) {
        return name2index.keySet().contains(name);
    }

    public boolean isEmpty() {
        return handlers.isEmpty();
    }

    public void removeHandler(AddressHandler handler) {
        removeHandler(handler.getName());
    }

    public void removeHandler(String name) {
        if (hasHandler(name)) {
            // index is a primitive int, so remove(int) deletes by position rather than by object.
            int index = name2index.remove(name);
            handlers.remove(index);
            // The handlers after it move up one place.
            for (int i = index; i < handlers.size(); i++) {
                name2index.put(handlers.get(i).getName(), i);
            }
        }

    }
}
