/*
 * Sets up the DRM client plugin when its OSGi bundle starts. It first disables the DRM client's
 * heartbeat module, then registers three services with the bundle context: a SOFA runtime event
 * listener, a provider for the manifest fragment stored in this bundle, and the console command
 * provider. Each service is registered with no service properties. stop does nothing, so
 * unregistering these services is left to the OSGi framework, which removes a bundle's services
 * when that bundle stops.
 */
package com.alipay.drm.client.plugin;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.DistributedResourceManager;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.plugin.listener.EnableDrmHeartBeatListener;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DrmActivator implements BundleActivator {

    /**
     * The DRM client singleton, taken when the activator is constructed and used only by
     * beforeStartup.
     */
    private DistributedResourceManager newDrmManager
            = DRMClient.getInstance();

    @Override
    public void start(BundleContext context) throws Exception {
        // Runs first, so a failure here stops start before any service is registered.
        beforeStartup();
        registerListener(context);
        registerManifestTemplate(context);
        registerCommandProvider(context);
    }

    /**
     * The console commands drmall (da) and drm, where the console finds command providers.
     */
    private void registerCommandProvider(BundleContext context) {
        // The provider object is created once here, so its two DRM manager fields are fetched once
        // per start.
        context.registerService(CommandProvider.class, new DrmCommandProvider(), null);
    }

    private void registerListener(BundleContext context) {
        // Registered after beforeStartup has returned, so the listener is only visible once the
        // heartbeat module has been disabled.
        context.registerService(
                SofaRuntimeEventListener.class,
                new EnableDrmHeartBeatListener(),
                null
        );
    }

    /**
     * The thread's context class loader is swapped to this bundle's loader, so any context-loader
     * lookup made inside disableHeartbeatModule resolves against this bundle. The finally block
     * restores the caller's loader on both success and failure.
     */
    private void beforeStartup() {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader bundleClassLoader = this.getClass().getClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(bundleClassLoader);
            newDrmManager.disableHeartbeatModule();
            DrmLogger.log_boot.info(this.getClass().getSimpleName() + " disable heartbeat module success");
        } catch (Exception e) {
            DrmLogger.log_boot.error(this.getClass().getSimpleName() + " disable heartbeat module error", e);
            // Wrapping the error in an unchecked exception lets it leave start, which declares
            // Exception anyway; the error log above keeps the original cause.
            throw new RuntimeException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    private void registerManifestTemplate(BundleContext bundleContext){
        bundleContext.registerService(
                ManifestFragmentService.class,
                new ManifestFragmentService() {
                    @Override
                    public Manifest getManifestFragment() {
                        // Read fresh from this bundle's class loader on every call; nothing is
                        // cached, and the stream is closed once read.
                        try (InputStream fragment = DrmActivator.class.getClassLoader().getResourceAsStream("META-INF/manifest.template.fragment")) {
                            return new Manifest(fragment);
                        } catch (IOException e) {
                            // A read or parse failure reaches the caller of getManifestFragment as
                            // an unchecked exception that carries the IOException as its cause.
                            throw new RuntimeException("没有找到 META-INF/manifest.template.fragment 文件，请检查插件 drm-client/META-INF 是否存在该文件", e);
                        }
                    }
                },
                null
        );
    }

    /**
     * Nothing is undone here, so this method never re-enables the heartbeat module.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        //do nothing
    }
}
