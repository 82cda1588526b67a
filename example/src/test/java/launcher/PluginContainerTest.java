/*
 * Starts a PluginContainer directly, without the launcher, after giving the four dynamic resource
 * and registry settings free ports. It then checks the plug-in's effects: the heartbeat's static
 * allowUpdate switch reads false, and the container's service registry holds the listener,
 * manifest fragment and console command provider. heartbeatAllowsUpdates is package-visible so
 * that PluginLauncherTest can check the same switch after a full application start.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alipay.drm.client.heartbeat.HeartbeatThread;
import com.alipay.drm.client.plugin.DrmCommandProvider;
import com.alipay.drm.client.plugin.listener.EnableDrmHeartBeatListener;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.lang.reflect.Field;
import java.util.List;
import java.util.jar.Attributes;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.Test;

/**
 * The dynamic resource client's plug-in started in the embedded framework: the heartbeat's
 * updates are off, and its services are in the framework's registry.
 */
public class PluginContainerTest {

    @Test
    public void pluginStartTurnsHeartbeatOffAndRegistersItsServices() throws Exception {
        for (String setting : new String[] { "drm_rmi_port", "drm_tr_port", "confreg_port",
                "confreg_http_port" }) {
            System.setProperty(setting, String.valueOf(LauncherTest.freePort()));
        }
        PluginContainer container = new PluginContainer();
        container.start();
        assertFalse(heartbeatAllowsUpdates());
        List<SofaRuntimeEventListener> listeners = container
            .services(SofaRuntimeEventListener.class);
        // Exactly one event listener must be registered, so a second registration of the plug-in's
        // listener fails here.
        assertEquals(1, listeners.size());
        assertEquals(EnableDrmHeartBeatListener.class, listeners.get(0).getClass());
        List<ManifestFragmentService> fragments = container
            .services(ManifestFragmentService.class);
        // Only the first fragment service is checked; its manifest must carry Manifest-Version
        // 1.0.
        assertEquals("1.0", fragments.get(0).getManifestFragment().getMainAttributes()
            .getValue(Attributes.Name.MANIFEST_VERSION));
        List<CommandProvider> providers = container.services(CommandProvider.class);
        assertEquals(DrmCommandProvider.class, providers.get(0).getClass());
    }

    /** the heartbeat's switch (HeartbeatThread.allowUpdate) */
    static boolean heartbeatAllowsUpdates() throws Exception {
        // The field is looked up by its name as a string, so renaming it in HeartbeatThread shows
        // up here as NoSuchFieldException rather than as a compile error.
        Field allowUpdate = HeartbeatThread.class.getDeclaredField("allowUpdate");
        allowUpdate.setAccessible(true);
        // getBoolean(null) reads a static field; a null target on an instance field would throw
        // NullPointerException.
        return allowUpdate.getBoolean(null);
    }
}
