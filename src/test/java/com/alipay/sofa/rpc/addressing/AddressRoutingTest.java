/*
 * Exercises address selection through the shared Guice injector from GuiceSingleton. push stores a
 * list of URLs for a reference's service name in AddressService, and route runs
 * IPhaseChain.doPhases on a fresh SofaAddressContext and returns the chosen addresses as strings.
 * Each test sets system properties (run mode, local IP, local registry) that steer which route
 * handler decides. clear removes those properties and pops every RPC log context after each test,
 * since the injector and the tracer outlive a test. Two further tests cover the random load
 * balance's weights and handler removal in a chain.
 */
package com.alipay.sofa.rpc.addressing;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.sofa.rpc.addressing.handler.DefaultHandlerChainWithOrder;
import com.alipay.sofa.rpc.addressing.handler.route.ConfigServerRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.route.LocalModeRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.route.LocalRegistryRouteHandler;
import com.alipay.sofa.rpc.addressing.sofarouter.cfs.SofaRouterSubscribeCallback;
import com.alipay.sofa.rpc.addressing.sofarouter.cfs.SofaRouterSuberEnum;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupService;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.balance.LoadBalance;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.FileAddressUtils;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A call's addresses as the RPC injector joins the route handlers, the router groups and the load
 * balance: addresses are pushed into the AddressService as a registry subscription does.
 */
public class AddressRoutingTest {

    /**
     * One injector serves all tests, so services such as AddressService keep state between them;
     * each test uses its own interface name to keep its pushed addresses apart.
     */
    private static final Injector INJECTOR = GuiceSingleton.getGuice();

    /**
     * These are the only properties the tests here set; clear removes every one of them.
     */
    private static final String[] SETTINGS = { "run_mode", "sys_ip", "rpc_local_registry",
            "rpc_local_registry_file" };

    @Rule
    public TemporaryFolder        folder   = new TemporaryFolder();

    private final AddressService  addresses = INJECTOR.getInstance(AddressService.class);

    private final IPhaseChain     phaseChain = INJECTOR.getInstance(IPhaseChain.class);

    @After
    public void clear() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // popLogContext returns null once no context is left, which ends the loop.
        while (TracerFactory.getRpcTracer().popLogContext() != null) {
            // drop the contexts a test started
        }
    }

    @Test
    public void pushedAddressesAreRoutedAndPickedByTheirWeights() {
        ServiceMetadata reference = reference("com.example.Weighted");
        push(reference, "127.0.0.1:12200?_WEIGHT=100&app_name=provider",
            "127.0.0.2:12200?_WEIGHT=300&app_name=provider");

        SofaAddressContext context = new SofaAddressContext();
        phaseChain.doPhases(reference, context, serviceName(reference));
        assertEquals(2, context.getAddresses().size());
        // The target app name comes from the app_name parameter of the pushed URLs.
        assertEquals("provider", context.getToAppName());

        // Load balances are bound as a map keyed by name, and random is taken by its key.
        LoadBalance random = INJECTOR.getInstance(Key.get(new TypeLiteral<Map<String, LoadBalance>>() {
        })).get("random");
        int heavy = 0;
        for (int i = 0; i < 8000; i++) {
            AddressInfo picked = random.select(reference, context.getAddresses());
            if (picked.toString().startsWith("127.0.0.2")) {
                heavy++;
            }
        }
        double ratio = heavy / (double) (8000 - heavy);
        assertTrue("picks 3:1 expected, got " + ratio, ratio > 2.5 && ratio < 3.6);
    }

    @Test
    public void theLocalRegistryFileWinsInLocalRegistryMode() throws Exception {
        File file = folder.newFile("registry.properties");
        System.setProperty("rpc_local_registry_file", file.getPath());
        System.setProperty("rpc_local_registry", "true");
        ServiceMetadata reference = reference("com.example.FromFile");
        push(reference, "127.0.0.1:12200");
        FileAddressUtils.writeServices(null,
            Collections.singletonMap(serviceName(reference), "127.0.0.9:12200?app_name=filed"));

        assertEquals(Arrays.asList("127.0.0.9:12200?app_name=filed"), route(reference));
    }

    @Test
    public void localModeTakesTheAddressOnTheLocalIpOnly() {
        System.setProperty("run_mode", "LOCAL");
        System.setProperty("sys_ip", "127.0.0.1");
        ServiceMetadata reference = reference("com.example.Local");
        push(reference, "127.0.0.12:12200", "127.0.0.1:12200");

        assertEquals(Arrays.asList("127.0.0.1:12200"), route(reference));
    }

    @Test
    public void theTestUrlWinsInTestMode() {
        System.setProperty("run_mode", "TEST");
        ServiceMetadata reference = reference("com.example.Tested");
        // In TEST mode the reference's test URL replaces the pushed address.
        reference.setTestUrl("127.0.0.7:12201");
        push(reference, "127.0.0.1:12200");

        assertEquals(Arrays.asList("127.0.0.7:12201"), route(reference));
    }

    @Test
    public void aRouterGroupKeepsItsOwnAddressesAndFallsBackAsWritten() {
        // sys_ip is this host's ip; the data id below ends with it, and group g1 has it as a root.
        System.setProperty("sys_ip", "127.0.0.1");
        SOFARouterGroupService groups = INJECTOR.getInstance(SOFARouterGroupService.class);
        SofaRouterSubscribeCallback userGroups = new SofaRouterSubscribeCallback(groups,
            SofaRouterSuberEnum.USER_SUBER);
        userGroups.handleData("DATA_ID_127.0.0.1", Arrays.asList(
            "{\"g1\":{\"roots\":[\"127.0.0.1\"],\"nodes\":[\"127.0.0.5\"]}}",
            "{\"g2\":{\"roots\":[\"127.0.0.6\"],\"nodes\":[]}}"));
        try {
            ServiceMetadata reference = reference("com.example.Grouped");
            push(reference, "127.0.0.5:12200", "127.0.0.6:12200", "127.0.0.8:12200");
            RpcLogContext log = TracerFactory.getRpcTracer().startRpc(serviceName(reference), "hi");
            assertEquals(Arrays.asList("127.0.0.5:12200"), route(reference));
            // The log context started above holds the record of the route steps this call took.
            assertEquals("CFS>SR", log.getRouteRecord());
            // an ip is in a group only when the group holds that very ip
            assertEquals("g1,", groups.judgeInGroupConf("127.0.0.1", true));
            assertEquals("", groups.judgeInGroupConf("27.0.0.1", true));

            // none of the group's: the addresses in no group
            push(reference, "127.0.0.6:12200", "127.0.0.8:12200");
            assertEquals(Arrays.asList("127.0.0.8:12200"), route(reference));

            // all in another group: the router gives up and every address stays
            push(reference, "127.0.0.6:12200");
            assertEquals(Arrays.asList("127.0.0.6:12200"), route(reference));
        } finally {
            // Empty data clears the groups; the injector is shared, so they would otherwise stay
            // for later tests.
            userGroups.handleData("DATA_ID_127.0.0.1", new ArrayList<String>());
        }
    }

    @Test
    public void aRemovedHandlerLeavesTheOthersInPlace() {
        // This is a fresh chain, not the injector's, so removing a handler here touches nothing
        // else.
        DefaultHandlerChainWithOrder chain = new DefaultHandlerChainWithOrder();
        chain.addHandler(INJECTOR.getInstance(LocalRegistryRouteHandler.class));
        chain.addHandler(INJECTOR.getInstance(LocalModeRouteHandler.class));
        chain.addHandler(INJECTOR.getInstance(ConfigServerRouteHandler.class));
        AddressHandler head = chain.getHeadHandler();
        AddressHandler second = chain.getNext(head.getName());
        AddressHandler third = chain.getNext(second.getName());

        // Removing the middle handler must relink the head straight to the third.
        chain.removeHandler(second);

        assertSame(third, chain.getNext(head.getName()));
        assertSame(third, chain.get(third.getName()));
        // The third handler is the last one, so it has no next.
        assertNull(chain.getNext(third.getName()));
    }

    private static ServiceMetadata reference(String interfaceName) {
        ServiceMetadata reference = new ServiceMetadata();
        reference.setInterfaceName(interfaceName);
        reference.setAppName("consumer");
        reference.addImporter("DEFAULT", new Properties());
        return reference;
    }

    private static String serviceName(ServiceMetadata reference) {
        // push and route both key on this name, so routing finds what was pushed.
        return reference.getUniqueNameProtocol(reference.getClientProtocol());
    }

    /**
     * Each call sets the whole address list for the service; the group test relies on this when a
     * shorter push drops earlier addresses.
     */
    private void push(ServiceMetadata reference, String... urls) {
        addresses.setServiceAddresses(serviceName(reference), Arrays.asList(urls), reference);
    }

    private List<String> route(ServiceMetadata reference) {
        SofaAddressContext context = new SofaAddressContext();
        phaseChain.doPhases(reference, context, serviceName(reference));
        List<String> urls = new ArrayList<String>();
        for (AddressInfo address : context.getAddresses()) {
            urls.add(address.toString());
        }
        return urls;
    }
}
