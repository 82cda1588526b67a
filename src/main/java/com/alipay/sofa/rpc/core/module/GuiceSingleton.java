package com.alipay.sofa.rpc.core.module;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Holds the RPC injector, built once, on first use, from every {@link RpcModule} that the
 * class path lists under META-INF/services.
 */
public class GuiceSingleton {

    private static volatile Injector injector;

    public static Injector getGuice() {
        if (injector == null) {
            synchronized (GuiceSingleton.class) {
                if (injector == null) {
                    List<RpcModule> modules = new ArrayList<RpcModule>();
                    for (RpcModule module : ServiceLoader.load(RpcModule.class, GuiceSingleton.class.getClassLoader())) {
                        modules.add(module);
                    }
                    injector = Guice.createInjector(modules);
                }
            }
        }
        return injector;
    }
}
