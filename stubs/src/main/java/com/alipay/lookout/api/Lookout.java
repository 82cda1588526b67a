/* Stand-in for the outside lookout metrics library (not served by any registry): the entry point. */
package com.alipay.lookout.api;

/**
 * One registry per process.
 */
public class Lookout {

    private static final Registry REGISTRY = new Registry();

    public static Registry registry() {
        return REGISTRY;
    }
}
