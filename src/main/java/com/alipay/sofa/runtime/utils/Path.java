package com.alipay.sofa.runtime.utils;

/**
 * A path that a PathFilter decides on.
 */
public class Path {

    private final String path;

    public Path(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
