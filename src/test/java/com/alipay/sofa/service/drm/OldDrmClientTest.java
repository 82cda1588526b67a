/*
 * Drives the DRM client against a local test server started through DrmTestSupport. A Retry bean
 * registered under an id becomes a JMX MBean on an RMI connector, is readable and writable through
 * an HTTP TR endpoint, and is subscribed in the config registry. Writes from JMX or TR pass
 * through the registered persist policy and then the bean's update method, and both record into
 * EVENTS so their order can be asserted. Further tests cover resetAll, unregistering and
 * registering again, and uninstalling one of two beans that share an id. The server, ports,
 * manager and JMX connection are static and shared by all tests, while EVENTS is cleared before
 * each test.
 */
package com.alipay.sofa.service.drm;

import static com.alipay.drm.client.DrmTestSupport.freePort;
import static com.alipay.drm.client.DrmTestSupport.http;
import static com.alipay.drm.client.DrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alipay.drm.client.DrmTestSupport;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.sofa.service.api.annotation.drm.DAttribute;
import com.alipay.sofa.service.api.annotation.drm.DFunction;
import com.alipay.sofa.service.api.annotation.drm.DOperation;
import com.alipay.sofa.service.api.annotation.drm.DResource;
import com.alipay.sofa.service.api.annotation.drm.FunctionType;
import com.alipay.sofa.service.api.drm.DRMClient;
import com.alipay.sofa.service.model.drm.DistributedResource;
import com.alipay.sofa.service.model.drm.DistributedResourcePersistPolicyInfo;
import com.alipay.sofa.service.rum.impl.ResourcePolicyManager;
import com.alipay.sofa.service.spi.drm.DistributedResourceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The old API against the stand-in servers: register (MBean on the RMI connector, TR,
 * config registry), writes through the persist and update policies (JMX, a V1 command over TR),
 * find, reset, unregister and uninstall.
 */
public class OldDrmClientTest {

    /** What the persist policy and the update methods saw, in order. */
    static final List<String>                 EVENTS = new CopyOnWriteArrayList<String>();

    private static StandInServer              server;

    /**
     * The TR port is put in the client parameter of every endpoint URL that tr() builds.
     */
    private static int                        trPort;

    /**
     * A free port, published as drm_rmi_port and used again by jmx() to build the connector URL.
     */
    private static int                        rmiPort;

    private static DistributedResourceManager manager;

    /**
     * Opened lazily by jmx() and then reused by every later test.
     */
    private static MBeanServerConnection      jmx;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DrmTestSupport.startServer(new Properties());
        // Integer.getInteger reads the drm_tr_port system property; unboxing into int throws a
        // NullPointerException if the property is missing.
        trPort = Integer.getInteger("drm_tr_port");
        rmiPort = freePort();
        // Set before the client instance is taken below; jmx() connects to this same port.
        System.setProperty("drm_rmi_port", String.valueOf(rmiPort));
        // The Default persist policy becomes a lambda that only records the attribute name and
        // value, so every write shows a persist event ahead of its update event.
        ResourcePolicyManager.registerResourcePersistPolicy(
            DistributedResourcePersistPolicyInfo.Policy.Default,
            (attribute, target, value) -> EVENTS.add("persist " + attribute.getAttrName() + "="
                                                     + value));
        manager = DRMClient.getInstance();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void clearEvents() {
        // The manager and the registrations persist across tests, so each test uses its own
        // resource id, and only EVENTS is reset.
        EVENTS.clear();
    }

    @Test
    public void registerPublishesMBeanTrAndConfreg() throws Exception {
        // The data id is built from the domain Alipay.test, the resource id, the attribute name
        // maxRetries and version 1.0, with an @DRM suffix.
        final String dataId = dataId("test.do1");
        // The value is seeded before register, so registration reads and applies it and maxRetries
        // starts at 7 instead of 3.
        server.getDrm().set(dataId, "7");
        Retry bean = new Retry();
        DistributedResource resource = manager.register(bean, "test.do1");
        assertEquals(7, bean.getMaxRetries());
        assertSame(resource, manager.findResourceById("test.do1"));

        ObjectName name = objectName("test.do1");
        // The @DAttribute getter and setter pair becomes the MBean's first attribute, named
        // maxRetries.
        assertEquals("maxRetries", jmx().getMBeanInfo(name).getAttributes()[0].getName());
        assertEquals(7, jmx().getAttribute(name, "maxRetries"));
        // The @DOperation method can be invoked through JMX, with its signature given as the
        // String class name; it returns the caller followed by the current value.
        assertEquals("ops: 7", jmx().invoke(name, "getRetriesFor", new Object[] { "ops" },
            new String[] { String.class.getName() }));
        // A TR GET returns the current value followed by a newline.
        assertEquals("7\n", http("GET", tr(dataId), null));
        // The subscription shows up asynchronously, so the registry's description is polled until
        // it lists the data id with group SOFA.DRM and one subscriber.
        waitFor("the subscription", () -> server.getConfreg().describe()
            .contains(dataId + " group=SOFA.DRM subscribers=1"));
    }

    @Test
    public void writesRunThePersistPolicyThenTheUpdateMethod() throws Exception {
        Retry bean = new Retry();
        manager.register(bean, "test.do2");

        // A JMX write of 12 and then a TR PUT with body "33:" each change the bean. EVENTS shows
        // the policy saw each value before update applied it, and update got an Integer both times
        // although the TR value arrived as text.
        jmx().setAttribute(objectName("test.do2"), new Attribute("maxRetries", 12));
        assertEquals(12, bean.getMaxRetries());
        assertEquals("Set value success!\n", http("PUT", tr(dataId("test.do2")), "33:"));
        assertEquals(33, bean.getMaxRetries());
        assertEquals(Arrays.asList("persist maxRetries=12", "update maxRetries=12 (Integer)",
            "persist maxRetries=33", "update maxRetries=33 (Integer)"), EVENTS);
    }

    @Test
    public void resetUnregisterAndRegisterAgain() throws Exception {
        Retry bean = new Retry();
        manager.register(bean, "test.do3");
        ObjectName name = objectName("test.do3");
        jmx().setAttribute(name, new Attribute("maxRetries", 9));
        // resetAll reaches this bean's reset function, which puts maxRetries back to 3 after the
        // JMX write of 9.
        manager.resetAll();
        assertEquals(3, bean.getMaxRetries());

        // After unregister, the MBean, the manager's lookup and the attribute holder's entry for
        // the data id are all gone.
        manager.unregister("test.do3");
        assertFalse(jmx().isRegistered(name));
        assertNull(manager.findResourceById("test.do3"));
        assertNull(DistributedResourceAttributeHolder.getAttributeByDataId(dataId("test.do3")));

        Retry again = new Retry();
        // Registering the same id again binds the MBean to the new bean only: a write of 5 reaches
        // it, while the old bean stays at 3.
        manager.register(again, "test.do3");
        jmx().setAttribute(name, new Attribute("maxRetries", 5));
        assertEquals(5, again.getMaxRetries());
        assertEquals(3, bean.getMaxRetries());
    }

    @Test
    public void uninstallByBeanKeepsTheOtherBeansMBean() throws Exception {
        Retry first = new Retry();
        Retry second = new Retry();
        // Both beans are registered under one id and so share one MBean name.
        manager.register(first, "test.uninstall");
        manager.register(second, "test.uninstall");
        ObjectName name = objectName("test.uninstall");

        // Once the first bean is uninstalled, a write through the shared MBean reaches only the
        // second one: first stays at 3 and second gets 8.
        manager.uninstallResource(first);
        jmx().setAttribute(name, new Attribute("maxRetries", 8));
        assertEquals(3, first.getMaxRetries());
        assertEquals(8, second.getMaxRetries());

        // Only when the last bean is uninstalled are the MBean, the resource and the attribute
        // entry removed.
        manager.uninstallResource(second);
        assertFalse(jmx().isRegistered(name));
        assertNull(manager.findResourceById("test.uninstall"));
        assertNull(DistributedResourceAttributeHolder.getAttributeByDataId(
            dataId("test.uninstall")));
    }

    private static String dataId(String id) {
        return "Alipay.test:name=" + id + ".maxRetries,version=1.0@DRM";
    }

    private static ObjectName objectName(String id) throws Exception {
        return new ObjectName("Alipay.test:name=" + id + ",version=1.0");
    }

    private static String tr(String dataId) {
        return "http://127.0.0.1:" + server.getHttpPort() + "/tr/attribute?client=127.0.0.1:"
               + trPort + "&dataId=" + dataId;
    }

    /** The connector starts on its own thread at the first registration. */
    private static synchronized MBeanServerConnection jmx() throws Exception {
        // The method is static synchronized, so the null check and the assignment run under the
        // class lock and at most one connection is stored.
        if (jmx == null) {
            final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:"
                                                        + rmiPort + "/sofaconnector");
            // Each failed attempt returns false so waitFor tries again, and the first success
            // stores the connection in the static field.
            waitFor("the JMX connector", () -> {
                try {
                    jmx = JMXConnectorFactory.connect(url).getMBeanServerConnection();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        return jmx;
    }

    /**
     * The domain Alipay.test appears in every object name and data id; the ids in those names are
     * the ones passed to register, not test.retry.
     */
    @DResource(id = "test.retry", domain = "Alipay.test")
    public static class Retry {

        /**
         * 3 is the value reset restores, and the one a bean keeps once writes no longer reach it.
         */
        private int maxRetries = 3;

        @DAttribute
        public int getMaxRetries() {
            return maxRetries;
        }

        @DAttribute
        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        /**
         * Records its call together with the value's runtime class, then sets the field itself; a
         * value that isn't an Integer would fail the cast with a ClassCastException.
         */
        @DFunction(type = FunctionType.update)
        public void update(String attribute, Object value) {
            EVENTS.add("update " + attribute + "=" + value + " ("
                       + value.getClass().getSimpleName() + ")");
            maxRetries = (Integer) value;
        }

        @DOperation
        public String getRetriesFor(String caller) {
            return caller + ": " + maxRetries;
        }

        /**
         * Restores the initial 3, which is what resetAll is checked against.
         */
        @DFunction(type = FunctionType.reset)
        public void reset() {
            maxRetries = 3;
        }
    }
}
