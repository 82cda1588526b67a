/*
 * Builds a Guice Injector from each SofaGuiceModule that Java's ServiceLoader finds, optionally
 * adding modules from the caller. ServiceLoader.load without a loader argument uses the thread
 * context class loader. The ClassLoader overloads therefore install the given loader, delegate to
 * the matching plain overload, and restore the previous loader in a finally block. Every call
 * creates a new ServiceLoader, so providers are instantiated again and a separate Injector
 * results.
 */
package com.alipay.sofa.runtime.utils;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Guice 构造器。通过 SPI 加载 SofaGuiceModule 并构造 Injector
 */
public class GuiceBuilder {

    public static Injector build() {
        ServiceLoader<SofaGuiceModule> moduleServiceLoader = ServiceLoader
            .load(SofaGuiceModule.class);
        List<Module> modules = new ArrayList<>();
        for (SofaGuiceModule sofaModule : moduleServiceLoader) {
            // Null providers are skipped so that only real modules reach Guice.
            if (sofaModule != null) {
                modules.add(sofaModule);
            }
        }
        // With no providers found, the list is empty and Guice still builds an injector holding
        // only its built-in bindings.
        return Guice.createInjector(modules);
    }

    /**
     * 以指定的 ClassLoader 作为 TCCL 触发 guice 的构造，使 SPI 从该 ClassLoader 加载 Module
     */
    public static Injector build(ClassLoader classLoader) {
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            return build();
        } finally {
            // Runs even when Guice throws, so a failed build does not leave the thread on the
            // swapped loader.
            Thread.currentThread().setContextClassLoader(oldTccl);
        }
    }

    public static Injector build(Module... appBindedModules) {
        ServiceLoader<SofaGuiceModule> moduleServiceLoader = ServiceLoader
            .load(SofaGuiceModule.class);
        List<Module> modules = new ArrayList<>();
        for (SofaGuiceModule sofaModule : moduleServiceLoader) {
            if (sofaModule != null) {
                modules.add(sofaModule);
            }
        }

        // A null varargs array, for example from an explicit null argument, is skipped. The SPI
        // modules stay first in the list and caller modules follow.
        if (appBindedModules != null) {
            modules.addAll(Arrays.asList(appBindedModules));
        }

        return Guice.createInjector(modules);
    }

    /**
     * 以指定的 ClassLoader 作为 TCCL 触发 guice 的构造，使 SPI 从该 ClassLoader 加载 Module
     */
    public static Injector build(ClassLoader classLoader, Module... modules) {
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            return build(modules);
        } finally {
            Thread.currentThread().setContextClassLoader(oldTccl);
        }
    }
}
