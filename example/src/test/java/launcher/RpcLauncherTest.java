/*
 * Starts a ConfregServer on an ephemeral port, then two Launchers of the same sample classes in
 * this one JVM. The provider runs with the "provider" profile and the fixed RPC port trPort; the
 * consumer runs with the "consumer" profile and its own health-check port. The provider is started
 * before the consumer's profile and port overwrite the shared system properties. NAME_ASCENDING
 * makes the a_, b_ and c_ prefixes the run order, and c_ must come last because it stops the
 * provider. Calls go through the consumer's HelloCaller bean, found by class name and invoked
 * reflectively by callAll.
 */
package launcher;

import static launcher.LauncherTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.core.transmit.RPCTransmitManager;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ConfregServer;

/**
 * The RPC stack through two launchers of the sample application, one with the provider role and
 * one with the consumer role, over the stand-in config registry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RpcLauncherTest {

    /**
     * Unique name the provider publishes the service under, with version and group; the registry
     * is queried for it in DEFAULT_GROUP.
     */
    private static final String   SERVICE  = "sample.rpc.HelloService:1.0@DEFAULT";

    /**
     * Every system property the setup writes, cleared after the class so later test classes in the
     * same JVM do not inherit them.
     */
    private static final String[] SETTINGS = { "spring.profiles.active", "confreg_port", "sys_ip",
            "rpc_tr_port", "sofa_runtime_health_check_port", "drm_rmi_port", "drm_tr_port",
            "confreg_http_port" };

    private static ConfregServer  registry;

    /**
     * The provider's RPC port, used for the published address check, the socket probe and the
     * direct client call.
     */
    private static int            trPort;

    private static int            consumerHealthPort;

    private static Launcher       provider;

    private static Launcher       consumer;

    private static AppRuntime     consumerApp;

    @BeforeClass
    public static void start() throws Exception {
        registry = new ConfregServer("127.0.0.1", 0);
        registry.start();
        trPort = freePort();
        System.setProperty("confreg_port", String.valueOf(registry.getPort()));
        System.setProperty("sys_ip", "127.0.0.1");
        System.setProperty("rpc_tr_port", String.valueOf(trPort));
        System.setProperty("drm_rmi_port", String.valueOf(freePort()));
        System.setProperty("drm_tr_port", String.valueOf(freePort()));
        System.setProperty("confreg_http_port", String.valueOf(freePort()));
        System.setProperty("sofa_runtime_health_check_port", String.valueOf(freePort()));
        System.setProperty("spring.profiles.active", "provider");
        provider = new Launcher();
        provider.start(new File("target/sample/classes"));
        consumerHealthPort = freePort();
        System.setProperty("sofa_runtime_health_check_port", String.valueOf(consumerHealthPort));
        System.setProperty("spring.profiles.active", "consumer");
        consumer = new Launcher();
        consumerApp = consumer.start(new File("target/sample/classes"));
    }

    @AfterClass
    public static void stop() throws Exception {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // Only the consumer is stopped here, because
        // c_stoppedProviderLeavesNoAddressAndCallsGetTheRouteError already stops the provider.
        consumer.stop();
        registry.stop();
    }

    @Test
    public void a_providerListensWhereItIsPublishedAndTheStartListenersRan() throws Exception {
        // The first published address must be the provider's own IP and trPort, followed by "?"
        // and its parameters.
        String address = registry.getData(SERVICE, "DEFAULT_GROUP").get(0);
        assertTrue(address, address.startsWith("s:127.0.0.1:" + trPort + "?"));
        // Opening and closing a socket proves something accepts connections on trPort; the
        // constructor throws if nothing does.
        new Socket("127.0.0.1", trPort).close();
        // Waits until the provider's transmit address reaches the registry and until the transmit
        // manager lists it for the "sample" app.
        await(() -> registry.getData("SOFA_PRC_TRANSMIT_SAMPLE", "SOFA").contains("s:127.0.0.1"));
        await(() -> RPCTransmitManager.getAvailableProxyAddresses("sample") != null
                     && RPCTransmitManager.getAvailableProxyAddresses("sample").contains("127.0.0.1"));
        assertTrue(registry.describe(), registry.describe().contains(
            "DATA_ID_127.0.0.1 group=SOFA_ROUTER subscribers=1"));
    }

    @Test
    public void b_eachInvokeTypeGetsTheProvidersAnswer() throws Exception {
        Map<String, String> results = callAll();
        // Each key of the map is one invoke type; each value is the answer, or the exception's
        // string, as HelloCaller reports it.
        assertEquals("Hello, tr! Hello, tr!", results.get("sync"));
        assertEquals("5", results.get("future"));
        assertEquals("CALLBACK", results.get("callback"));
        assertEquals("Hello, all!", results.get("callback, whole reference"));
        assertEquals("provider got it: true", results.get("oneway"));
        assertEquals("sample.rpc.Person{name=ALICE, age=31}", results.get("generic"));
        assertEquals("sample.rpc.HelloException: Failed on purpose: asked to", results.get("exception"));
        // Only the exception class is checked at the start, since the message after it can vary.
        assertTrue(results.get("timeout"), results.get("timeout").startsWith(
            "com.alipay.sofa.rpc.core.exception.SofaTimeOutException"));
    }

    @Test
    public void b_aServiceThatIsNotPublishedGetsItsError() throws Exception {
        // A hand-built request for a service name that is never published, sent straight to the
        // provider's port with a 3000 ms timeout; the error message must carry code 02411.
        SofaRequest request = new SofaRequest();
        request.setTargetServiceUniqueName("sample.rpc.NoSuchService:1.0");
        request.setMethodName("sayHello");
        request.setMethodArgSigs(new String[0]);
        request.setMethodArgs(new Object[0]);
        SofaResponse response = (SofaResponse) new RpcClient().invokeSync(new Url("127.0.0.1:" + trPort,
            "127.0.0.1", trPort), request, 3000);
        assertTrue(response.getErrorMsg(), response.getErrorMsg().contains("02411"));
    }

    @Test
    public void b_springBeanStageChecksTheBeansBehindTheReferences() throws Exception {
        // Queries the consumer's health check, whose bean stage must pass for HelloCaller.
        String answer = IOUtils.toString(new URL("http://127.0.0.1:" + consumerHealthPort
                                                 + "/checkService?stages=spring-bean:true"),
            StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("[id]sample.rpc.HelloCaller[passed]true"));
    }

    @Test
    public void c_stoppedProviderLeavesNoAddressAndCallsGetTheRouteError() throws Exception {
        provider.stop();
        // The address is gone from the registry right after stop, with no wait. The consumer's
        // AddressService learns of it only later, hence the await before calling again.
        assertEquals(0, registry.getData(SERVICE, "DEFAULT_GROUP").size());
        AddressService addressService = GuiceSingleton.getGuice().getInstance(AddressService.class);
        await(() -> addressService.getServiceAddresses(SERVICE, false).isEmpty());
        assertEquals("com.alipay.sofa.rpc.core.exception.SofaRouteException: [02306] No provider address of service "
                     + SERVICE, callAll().get("sync"));
    }

    /**
     * The sample's caller (sample.rpc.HelloCaller, of the application's class loader) calls once
     * more.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> callAll() throws Exception {
        // Matched by class name because the bean's class comes from the application's class loader
        // and cannot be referenced as a type here.
        for (LazyActivateBean bean : consumerApp.getLazyActivateBeans()) {
            if (bean.getClass().getName().equals("sample.rpc.HelloCaller")) {
                return (Map<String, String>) bean.getClass().getMethod("callAll").invoke(bean);
            }
        }
        throw new AssertionError("No sample caller");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 50 checks 100 ms apart, about five seconds. The final assertTrue evaluates the
        // condition once more, so a late true still passes.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
