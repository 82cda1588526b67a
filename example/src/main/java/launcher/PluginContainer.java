package launcher;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.FrameworkFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container's part for the plug-ins: an embedded OSGi framework (Equinox) in which the
 * dynamic resource client's plug-in bundle starts; its service registry, where the plug-ins
 * register runtime event listeners and console command providers; the console, which runs the
 * lines typed on the launcher's standard input. The plug-in bundle is its manifest alone
 * (drm-client/META-INF/MANIFEST.MF on the class path); every class loading of the bundle is
 * delegated to the launcher's class loader, so the plug-in works on the same classes (and the
 * same dynamic resource client) as the application.
 */
public class PluginContainer {

    private static final Logger                 LOGGER          = LoggerFactory.getLogger(PluginContainer.class);

    /** the manifest of the dynamic resource client's plug-in */
    public static final String                  PLUGIN_MANIFEST = "drm-client/META-INF/MANIFEST.MF";

    private org.osgi.framework.launch.Framework osgi;

    private File                                storage;

    /**
     * Starts the framework, then installs and starts the plug-in (its activator runs). The
     * framework stops, and its storage is removed, when the JVM ends.
     */
    public void start() throws Exception {
        storage = Files.createTempDirectory("osgi").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
        config.put("osgi.parentClassloader", "fwk");
        osgi = ServiceLoader.load(FrameworkFactory.class, PluginContainer.class.getClassLoader())
            .iterator().next().newFramework(config);
        osgi.init();
        osgi.start();
        osgi.getBundleContext().installBundle(PLUGIN_MANIFEST, bundle(PLUGIN_MANIFEST)).start();
        LOGGER.info("Plug-in {} started", PLUGIN_MANIFEST);
    }

    /**
     * Runs each line read from in as a console command, on a thread of its own, until in ends;
     * the commands print to out.
     */
    public Thread console(InputStream in, PrintStream out) {
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) {
                    new CECommandInterpreter(services(CommandProvider.class), out).execute(line);
                }
            } catch (Exception e) {
                LOGGER.error("Console stopped", e);
            }
        }, "console");
        console.setDaemon(true);
        console.start();
        return console;
    }

    private void stop() {
        try {
            osgi.stop();
            osgi.waitForStop(10000);
        } catch (Exception e) {
            LOGGER.error("Plug-ins failed to stop", e);
        }
        FileUtils.deleteQuietly(storage);
    }

    /**
     * The services of a type in the framework's registry.
     */
    public <S> List<S> services(Class<S> type) throws Exception {
        BundleContext context = osgi.getBundleContext();
        List<S> services = new ArrayList<>();
        for (ServiceReference<S> reference : context.getServiceReferences(type, null)) {
            services.add(context.getService(reference));
        }
        return services;
    }

    /**
     * A bundle jar of the manifest alone.
     */
    private static InputStream bundle(String manifest) throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (InputStream in = PluginContainer.class.getClassLoader().getResourceAsStream(manifest)) {
            new JarOutputStream(jar, new Manifest(in)).close();
        }
        return new ByteArrayInputStream(jar.toByteArray());
    }
}
