/*
 * Checks the registries the RPC injector provides: ConfregRpcRegistry against a ConfregServer on a
 * free port, the local file registry written when the application starts, and the registry cache.
 * The confreg test publishes a provider and subscribes a reference with a callback that queues
 * each pushed address list. awaitPush then drains that queue until the expected list arrives.
 * System properties set by a test are cleared after it, but the injector and the confreg registry
 * instance are shared across tests.
 */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.rpc.core.util.FileAddressUtils;
import com.alipay.sofa.rpc.registry.confreg.ConfregRpcRegistry;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ConfregServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The registries as the RPC injector joins them: the config registry through the stand-in
 * server, the local file registry, the registry cache.
 */
public class RegistryTest {

    private static final Injector INJECTOR = GuiceSingleton.getGuice();

    @Rule
    public TemporaryFolder        folder   = new TemporaryFolder();

    @After
    public void clear() {
        for (String setting : new String[] { "sys_ip", "confreg_port", "rpc_local_registry",
                "rpc_local_registry_file" }) {
            System.clearProperty(setting);
        }
    }

    @Test
    public void aPublishedProviderReachesItsSubscribersUntilUnpublished() throws Exception {
        // Port 0 lets the server bind a free port, which getPort reads back.
        ConfregServer server = new ConfregServer("127.0.0.1", 0);
        server.start();
        try {
            // These properties are set before the registry is fetched, pointing it at this server
            // and this host's ip.
            System.setProperty("confreg_port", String.valueOf(server.getPort()));
            System.setProperty("sys_ip", "127.0.0.1");
            RpcRegistry registry = ConfregRpcRegistry.getConfregRpcRegistryInstance();

            ServiceMetadata provider = metadata("provider");
            provider.addProperty("app_name", "provider");
            provider.addExporter("DEFAULT", new Properties());
            provider.setPublishPort("DEFAULT", 12200);
            registry.publish(provider);

            ServiceMetadata reference = metadata("consumer");
            reference.addImporter("DEFAULT", new Properties());
            // The callback may run on another thread; the blocking queue hands each list over to
            // the test thread.
            final BlockingQueue<List<String>> pushes = new LinkedBlockingQueue<List<String>>();
            registry.subscribe(reference, new SubscribeCallback() {
                @Override
                public void handleData(String dataId, List<String> data) {
                    pushes.add(data);
                }
            });

            awaitPush(pushes, Collections.singletonList("127.0.0.1:12200?app_name=provider"));
            // The single published provider is removed, and unPublish reports 1.
            assertEquals(1, registry.unPublish(provider));
            // After the provider is unpublished, the next matching push is an empty list.
            awaitPush(pushes, Collections.<String> emptyList());
            assertTrue(registry.unSubscribe(reference));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void theLocalFileRegistryIsWrittenAtApplicationStart() throws Exception {
        System.setProperty("rpc_local_registry", "true");
        System.setProperty("rpc_local_registry_file", folder.newFile("registry.properties").getPath());
        RegistryService registryService = INJECTOR.getInstance(RegistryService.class);
        // The address is published under the service name, but the file is written only when the
        // listener handles the event below.
        registryService.publish("com.example.Filed:1.0@DEFAULT", "127.0.0.1:12200", metadata("provider"));

        // The listener is bound under the name localregistryPubfile.
        SofaRuntimeEventListener listener = INJECTOR.getInstance(Key.get(SofaRuntimeEventListener.class,
            Names.named("localregistryPubfile")));
        SofaRuntimeEvent started = new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED);
        assertTrue(listener.support(started));
        listener.handleEvent(started);
        // The file is read back as the consumer app and holds the address under the service name.
        assertEquals("127.0.0.1:12200", FileAddressUtils.readServiceURL("consumer",
            "com.example.Filed:1.0@DEFAULT"));

        // as the after-process hook calls it
        registryService.publish("com.example.Later:1.0@DEFAULT", "127.0.0.1:12201", metadata("provider"));
        // A null event rewrites the file as well, now including the service published after the
        // first write.
        listener.handleEvent(null);
        assertEquals("127.0.0.1:12201", FileAddressUtils.readServiceURL("consumer",
            "com.example.Later:1.0@DEFAULT"));
    }

    @Test
    public void theRegistryCacheHoldsTheConfigRegistryAndTheFirstRegisteredOfAName() {
        RpcRegistryCacheService cache = INJECTOR.getInstance(RpcRegistryCacheService.class);
        // The config registry is the first default registry.
        assertSame(ConfregRpcRegistry.getConfregRpcRegistryInstance(), cache.getDefaultRpcRegistries().get(0));

        RpcRegistry first = new Named("test-registry");
        cache.registerRpcRegistry(first);
        // A second registry with the same name does not replace the first, as the assertSame below
        // shows.
        cache.registerRpcRegistry(new Named("test-registry"));
        assertTrue(cache.isConfigedRpcRegistry());
        assertSame(first, cache.getConfigedRpcRegistry("test-registry"));
    }

    private static ServiceMetadata metadata(String appName) {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName("com.example.Published");
        metadata.setAppName(appName);
        return metadata;
    }

    /**
     * The pushes until the expected one (the server pushes at each subscribe and change).
     */
    private static void awaitPush(BlockingQueue<List<String>> pushes, List<String> expected)
                                                                                        throws InterruptedException {
        // Each poll waits up to ten seconds and lists that differ from the expected one are
        // skipped; on timeout the poll gives null, which ends the loop and fails the assertEquals.
        List<String> push;
        do {
            push = pushes.poll(10, TimeUnit.SECONDS);
        } while (push != null && !push.equals(expected));
        assertEquals(expected, push);
    }

    /**
     * This registry only carries a name, which is all the cache test needs to register and look it
     * up.
     */
    private static class Named implements RpcRegistry {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String getRpcRegistryName() {
            return name;
        }

        @Override
        public void publish(ServiceMetadata serviceMetadata) {
        }

        @Override
        public int unPublish(ServiceMetadata serviceMetadata) {
            return 0;
        }

        @Override
        public void subscribe(ServiceMetadata serviceMetadata,
                              com.alipay.sofa.rpc.core.registry.RpcRegistryCallback subscribeCallback) {
        }

        @Override
        public boolean unSubscribe(ServiceMetadata serviceMetadata) {
            return false;
        }
    }
}
