package com.alipay.drm.client;

import static com.alipay.drm.client.DrmTestSupport.dataId;
import static com.alipay.drm.client.DrmTestSupport.http;
import static com.alipay.drm.client.DrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.drm.client.api.annotation.AfterUpdate;
import com.alipay.drm.client.api.annotation.BeforeUpdate;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.DependencyLevel;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DrmValueResult;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The client against the stand-in config registry and data server: register with first
 * values, pushed updates through the registry and over TR, reads over TR, the dependency levels,
 * pullDrmValue.
 */
public class DrmClientTest {

    private static StandInServer              server;

    private static int                        trPort;

    private static DistributedResourceManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DrmTestSupport.startServer(new Properties());
        // The client's TR port, read from the drm_tr_port system property and later used in the TR
        // URL to address this client.
        trPort = Integer.getInteger("drm_tr_port");
        manager = DRMClient.getInstance();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void registerTakesFirstValuesSubscribesAndUnregisters() throws Exception {
        final String nameId = dataId("app1", "test.settings", "name");
        // Set before register, so the default-level name attribute is filled during registration
        // itself and can be checked with no wait.
        server.getDrm().set(nameId, "first");
        Settings bean = new Settings();
        DistributedResource resource = manager.register(bean, "app1");
        assertEquals("first", bean.getName());
        assertSame(resource, manager.findResourceByAppAndId("app1", "test.settings"));
        // Once subscription completes, the registry's description lists one subscriber for the
        // name data id in group SOFA.DRM.
        waitFor("the subscription", () -> server.getConfreg().describe()
            .contains(nameId + " group=SOFA.DRM subscribers=1"));

        // the interface's order: bean, id, app
        manager.register(new Settings(), "other.id", "app2");
        assertNotNull(manager.findResourceByAppAndId("app2", "other.id"));

        // Unregistering the app removes its resources and must drop the registry's subscriber
        // count for its data id to zero.
        manager.unregisterByApp("app1");
        assertTrue(manager.findResourceByApp("app1").isEmpty());
        waitFor("the unsubscription", () -> server.getConfreg().describe()
            .contains(nameId + " group=SOFA.DRM subscribers=0"));
    }

    @Test
    public void uninstallByClassLoaderLeavesWhatAnotherLoaderStillUses() throws Exception {
        // a loader of its own for Settings, as an application module has
        ClassLoader module = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only Settings is defined by this loader, from its own class file bytes; every
                // other class goes to the parent, so this Settings is a different Class from the
                // test's.
                if (!name.equals(Settings.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // findLoadedClass makes repeated loads return the same Class, since defining one
                // name twice in one loader throws LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = IOUtils.toByteArray(in);
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }
        };
        Class<?> moduleSettings = module.loadClass(Settings.class.getName());
        // test.shared gets two beans, one from the module loader and one from the test loader,
        // while test.gone gets only a module bean.
        manager.register(moduleSettings.newInstance(), "test.shared", "app9");
        DistributedResource kept = manager.register(new Settings(), "test.shared", "app9");
        manager.register(moduleSettings.newInstance(), "test.gone", "app9");

        // Uninstalling by the module loader must keep test.shared, still resolving to the resource
        // of the test loader's bean, and remove test.gone along with its subscription.
        manager.uninstallResource(module);

        assertSame(kept, manager.findResourceByAppAndId("app9", "test.shared"));
        assertNull(manager.findResourceByAppAndId("app9", "test.gone"));
        waitFor("the unsubscription", () -> server.getConfreg().describe()
            .contains(dataId("app9", "test.gone", "name") + " group=SOFA.DRM subscribers=0"));
        assertTrue(server.getConfreg().describe()
            .contains(dataId("app9", "test.shared", "name") + " group=SOFA.DRM subscribers=1"));
    }

    @Test
    public void pushedValueRunsSetterBetweenCallbacksAndIsAcked() throws Exception {
        final Settings bean = new Settings();
        manager.register(bean, "app3");
        String nameId = dataId("app3", "test.settings", "name");
        // set returns the version the server assigned, which the client must later acknowledge.
        int version = server.getDrm().set(nameId, "pushed");
        waitFor("the pushed value", () -> "pushed".equals(bean.getName()));
        // Callbacks and setter all log, so this order shows the setter ran between BeforeUpdate
        // and AfterUpdate, each given the attribute name and new value.
        assertEquals(Arrays.asList("before name=pushed", "set name=pushed", "after name=pushed"),
            bean.events);
        // The ack the client recorded for this data id carries the pushed version.
        assertEquals(version, DistributedResourceAttributeHolder.getDrmAck(nameId).getVersion());
    }

    @Test
    public void trSetsAndReadsAttributes() throws Exception {
        Settings bean = new Settings();
        manager.register(bean, "app4");
        String tr = "http://127.0.0.1:" + server.getHttpPort() + "/tr/attribute?client=127.0.0.1:"
                    + trPort + "&dataId=";
        String sizeId = dataId("app4", "test.settings", "size");
        assertEquals("Set value success!\n", http("PUT", tr + sizeId, "42:L@DRM"));
        assertEquals(42, bean.getSize());
        assertEquals("42\n", http("GET", tr + sizeId, null));
    }

    @Test
    public void dependencyLevelsDecideTheFirstValue() throws Exception {
        try {
            // An EAGER attribute with no value stored makes register throw, and the cause's
            // message begins with the checked text.
            manager.register(new Eager(), "app5");
            fail("an eager attribute without a value must fail");
        } catch (RuntimeException e) {
            assertTrue(e.getCause().getMessage(),
                e.getCause().getMessage().startsWith("Inital drm value expected, but was empty!"));
        }

        String sizeId = dataId("app6", "test.settings", "size");
        // An ASYNC attribute gets its first value only after register returns, so size is polled
        // until it reads 7.
        server.getDrm().set(sizeId, "7");
        final Settings lazy = new Settings();
        manager.register(lazy, "app6");
        waitFor("the lazy first value", () -> lazy.getSize() == 7);

        String noneId = dataId("app7", "test.none", "value");
        // With NONE, the stored value is not applied and the field stays null, yet the version is
        // still acknowledged.
        int version = server.getDrm().set(noneId, "ignored");
        None none = new None();
        manager.register(none, "app7");
        assertNull(none.getValue());
        assertEquals(version, DistributedResourceAttributeHolder.getDrmAck(noneId).getVersion());
    }

    @Test
    public void pullDrmValueAsksTheDataServer() throws Exception {
        String nameId = dataId("app8", "test.settings", "name");
        int version = server.getDrm().set(nameId, "pulled");
        // A successful pull carries result code 00, the version returned by set and the stored
        // text.
        DrmValueResult result = manager.pullDrmValue(nameId);
        assertTrue(result.isSuccess());
        assertEquals("00", result.getResultCode());
        assertEquals(version, result.getVersion());
        assertEquals("pulled", result.getStringValue());

        // An id never set still counts as success, with version 0 and a null value.
        DrmValueResult empty = manager.pullDrmValue(dataId("app8", "test.settings", "unknown"));
        assertTrue(empty.isSuccess());
        assertEquals(0, empty.getVersion());
        assertNull(empty.getStringValue());
    }

    @DResource(id = "test.settings")
    public static class Settings {

        /**
         * Log of callbacks and setter calls in order; a copy-on-write list, so the test can read
         * it while entries are appended.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * Default dependency level, which the first test shows fills the value during register.
         */
        @DAttribute
        private String     name;

        /**
         * ASYNC: the first value arrives after register has returned.
         */
        @DAttribute(dependency = DependencyLevel.ASYNC)
        private int        size;

        @BeforeUpdate
        public void before(String attribute, Object value) {
            events.add("before " + attribute + "=" + value);
        }

        @AfterUpdate
        public void after(String attribute, Object value) {
            events.add("after " + attribute + "=" + value);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            // The setter logs too, so the event order shows it ran between the two callbacks.
            events.add("set name=" + name);
            this.name = name;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

    @DResource(id = "test.eager")
    public static class Eager {

        /**
         * EAGER: register fails unless the server already holds a value.
         */
        @DAttribute(dependency = DependencyLevel.EAGER)
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    @DResource(id = "test.none")
    public static class None {

        /**
         * NONE: register neither waits for nor applies a server value.
         */
        @DAttribute(dependency = DependencyLevel.NONE)
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
