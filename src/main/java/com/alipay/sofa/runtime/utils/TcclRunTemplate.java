/*
 * Runs the subclass's doRun with the given loader as thread context class loader and restores the
 * previous loader afterwards, even on exception.
 */
package com.alipay.sofa.runtime.utils;

public abstract class TcclRunTemplate {
    public void run(ClassLoader classLoader) {
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            doRun();
        } finally {
            Thread.currentThread().setContextClassLoader(oldTccl);
        }
    }

    public abstract void doRun();
}
