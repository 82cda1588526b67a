/*
 * Checks the RPC pieces a container picks up: the extensions RpcRuntimeExtension offers, the
 * binding adapters of the injector GuiceBuilder builds, and the classes RpcUninstallProcessor
 * drops from the serializer cache when a module is unloaded. The tests do not depend on each
 * other. The second test sets the static AppConfigurationHolder.config, which stays set for any
 * later test in the same JVM.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.slite.extension.AfterProcessExtension;
import com.alipay.slite.framework.AppConfigurationHolder;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.integration.uninstall.RpcUninstallProcessor;
import com.alipay.sofa.rpc.process.listener.RPCTransmitInitListener;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaSerializerFactory;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.utils.GuiceBuilder;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The RPC parts as a container loads them: the runtime extension, the runtime injector's binding
 * adapters, the module uninstall.
 */
public class RpcIntegrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extensionGivesTheStartListenersAndTheLocalRegistryHook() {
        Map<Class, List<Object>> extensions = new RpcRuntimeExtension().extensionMap();
        List<Object> listeners = extensions.get(SofaRuntimeEventListener.class);
        // The assertions rely on the listener order: ProviderServerWrapper first, then
        // RPCTransmitInitListener.
        assertEquals(2, listeners.size());
        assertTrue(listeners.get(0) instanceof ProviderServerWrapper);
        assertTrue(listeners.get(1) instanceof RPCTransmitInitListener);
        // The hook list holds exactly one entry, the LocalFileRegistryProcess instance.
        assertEquals(Collections.singletonList(LocalFileRegistryProcess.getInstance()),
            extensions.get(AfterProcessExtension.class));
    }

    @Test
    public void runtimeInjectorsAdapterSharesTheRpcDataStore() throws Exception {
        // the container's settings: the log root the adapter's loggers write under
        AppConfigurationHolder.config = (AppConfiguration) Proxy.newProxyInstance(getClass()
            .getClassLoader(), new Class<?>[] { AppConfiguration.class },
            (proxy, method, args) -> folder.getRoot().getPath());
        // GuiceBuilder builds an injector separate from the RPC one that GuiceSingleton holds.
        Injector injector = GuiceBuilder.build();
        Set<BindingAdapter> adapters = injector.getInstance(Key.get(new TypeLiteral<Set<BindingAdapter>>() {
        }));
        // Only the first adapter in the set is checked.
        assertTrue(adapters.iterator().next() instanceof SliteTrBindingAdapter);
        // Both injectors hand out the same DataStoreService instance, so data stored through one
        // is seen through the other.
        assertSame(GuiceSingleton.getGuice().getInstance(DataStoreService.class),
            injector.getInstance(DataStoreService.class));
    }

    @Test
    public void uninstallDropsTheCodecsClassesOfTheModuleOnly() throws Exception {
        // A null parent means this loader does not delegate to the test's loader, so the class it
        // loads is a distinct Class object with Payload's name.
        ClassLoader module = new URLClassLoader(new URL[] { Payload.class.getProtectionDomain()
            .getCodeSource().getLocation() }, null);
        Class<?> moduleClass = module.loadClass(Payload.class.getName());
        SofaSerializerFactory factory = new SofaSerializerFactory();
        // Asking for a serializer puts each class in the factory's cache.
        factory.getSerializer(moduleClass);
        factory.getSerializer(Payload.class);

        // Uninstalling the module removes only classes from its loader; Payload from the test's
        // loader stays cached.
        GuiceSingleton.getGuice().getInstance(RpcUninstallProcessor.class).uninstall("module", module);

        assertFalse(factory.isCached(moduleClass));
        assertTrue(factory.isCached(Payload.class));
    }

    /**
     * This class is loaded twice in the uninstall test, once by the test's loader and once by the
     * module loader.
     */
    public static class Payload implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}
