/*
 * Runs the client with the registry's TCP and HTTP ports and the TR port set to unused ports. A
 * resource with a strong attribute must fail to register, and one with a weak attribute registers
 * and keeps its field's initial value. A pull reports failure with a message, health reads DOWN,
 * and uninstalling by class loader empties the client's resources.
 */
package com.alipay.drm.client;

import static com.alipay.drm.client.DrmTestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.DependencyLevel;
import com.alipay.drm.client.api.model.DrmValueResult;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With no config registry nor data server to reach: a strong attribute fails its registration, a
 * weak one keeps its value, pullDrmValue tells why it has none; uninstalling by class loader
 * drops the resources.
 */
public class DrmClientServerDownTest {

    @BeforeClass
    public static void pointAtNothing() throws Exception {
        // Free ports that nothing listens on, so every connection attempt to the registry, its
        // HTTP side and TR fails.
        System.setProperty("confreg_port", String.valueOf(freePort()));
        System.setProperty("confreg_http_port", String.valueOf(freePort()));
        System.setProperty("drm_tr_port", String.valueOf(freePort()));
    }

    @Test
    public void strongFailsWeakGoesOn() throws Exception {
        try {
            DRMClient.getInstance().register(new Strong(), "down");
            fail("a strong attribute without its first value must fail");
        } catch (RuntimeException e) {
            // The exception thrown by register wraps the real cause, whose message names the app
            // and the attribute that got no first value.
            assertEquals("Query inital drm value failed! app = down, attribute = value", e
                .getCause().getMessage());
        }
        Weak weak = new Weak();
        assertNotNull(DRMClient.getInstance().register(weak, "down"));
        // With no value from any server, a weak attribute keeps what the field initializer set.
        assertEquals("kept", weak.getValue());

        DrmValueResult result = DRMClient.getInstance().pullDrmValue(
            DrmTestSupport.dataId("down", "test.weak", "value"));
        assertFalse(result.isSuccess());
        // The pull reports failure with this message instead of a value, and the health
        // indicator's text begins with DOWN.
        assertEquals("Zone name is empty", result.getResultMessage());
        assertTrue(DRMClient.getHealthIndicator().health().toString().startsWith("DOWN"));

        // Uninstalling by the loader of the nested classes must leave the client holding no
        // resource at all.
        DRMClient.getInstance().uninstallResource(Weak.class.getClassLoader());
        assertTrue(DRMClient.getInstance().findAllResources().isEmpty());
    }

    @DResource(id = "test.strong")
    public static class Strong {

        /**
         * Strong dependency: registration needs a first value from the server and throws without
         * one.
         */
        @DAttribute(dependency = DependencyLevel.STRONG)
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    @DResource(id = "test.weak")
    public static class Weak {

        /**
         * Weak dependency with an initializer; this is the value the test expects to survive
         * registration.
         */
        @DAttribute(dependency = DependencyLevel.WEAK)
        private String value = "kept";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
