/*
 * Starts one application end to end and stops it again. start puts the framework, the Guice
 * injector and the bean-definition parser factory into global holders, gathers event listeners
 * from three sources and sorts them by order. It then builds a class loader and deployment for the
 * given location, reads the config, creates and registers the AppRuntime, deploys the module and
 * waits for async inits. Last, it fires the started events and activates lazy beans. stop fires
 * the stopping events around closing the module context; fire is the only path to the listeners,
 * so all of them see events in one order.
 */
package launcher;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.async.AsyncTaskExecutor;
import com.alipay.sofa.runtime.log.LoggingConfigurator;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfigurationImpl;
import com.alipay.sofa.runtime.spi.deployment.DeploymentBuilder;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptorConfiguration;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistryCreator;
import com.alipay.sofa.runtime.spring.BeanDefinitionParserRegistryImpl;
import com.alipay.sofa.runtime.utils.GuiceBuilder;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The container's part (the host that loads these parts is not to be had): builds the injector,
 * hands in the framework and the runtime of one application, deploys the application from its
 * classes folder or jar, and fires the runtime events to every listener.
 */
public class Launcher {

    private static final Logger                  LOGGER     = LoggerFactory.getLogger(Launcher.class);

    /** The application's config file, in its classes folder or jar. */
    public static final String                   APP_CONFIG = "config/application.properties";

    /**
     * Filled only by start, in three batches, then sorted once; fire iterates it without locking,
     * so it must not change after start.
     */
    private final List<SofaRuntimeEventListener> listeners  = new ArrayList<>();

    private AppRuntime                           app;

    private ConfigurableApplicationContext       moduleContext;

    private final RpcContainer                   rpcContainer = new RpcContainer();

    private final PluginContainer                pluginContainer = new PluginContainer();

    /**
     * Set by start; stop uses it only when moduleContext was set, that is after the module
     * deployed.
     */
    private DeploymentDescriptor                 deployment;

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        try {
            // The first argument is the application's classes folder or jar; without one,
            // target/sample/classes relative to the working directory is used.
            launcher.start(new File(args.length > 0 ? args[0] : "target/sample/classes"));
        } catch (Throwable e) {
            // the plug-in container stops in its shutdown hook
            LOGGER.error("The start failed", e);
            // A failed start exits with status 1 before the shutdown hook below is added.
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        // Whether or not console returns, the latch below is never counted down, so main waits
        // until the JVM is shut down.
        launcher.pluginContainer.console(System.in, System.out);
        new CountDownLatch(1).await();
    }

    public AppRuntime start(File location) throws Exception {
        Map<String, String> frameworkConfig = new HashMap<>();
        // Logs go under a relative "logs" folder; the same root is passed to the RPC setup and to
        // the application's dynamic logs.
        frameworkConfig.put(SofaFrameworkConfiguration.SOFA_LOGGING_ROOT, "logs");
        Framework framework = new Framework(new SofaFrameworkConfigurationImpl(frameworkConfig));
        // The framework must be in the holder before anything looks up a runtime context by name,
        // such as SampleService.init during deployment.
        SofaFrameworkHolder.setSofaFramework(framework);
        RpcContainer.configure(frameworkConfig.get(SofaFrameworkConfiguration.SOFA_LOGGING_ROOT));
        Injector injector = GuiceBuilder.build();
        SofaFrameworkHolder.setInjector(injector);
        // Each application gets its own parser registry, built from a copy of the parsers
        // RpcContainer gives for that application's name.
        BeanDefinitionParserRegistryCreator.BeanDefinitionParserRegistryCreatorProducer
            .setBeanDefinitionParserRegistryCreator(appName -> new BeanDefinitionParserRegistryImpl(
                new ArrayList<BeanDefinitionParser>(RpcContainer.parsers(appName))));
        // The anonymous TypeLiteral subclass keeps the generic type, so Guice returns the whole
        // bound set of listeners.
        listeners.addAll(injector.getInstance(Key
            .get(new TypeLiteral<Set<SofaRuntimeEventListener>>() {
            })));
        // The RPC parts' listeners, through the lite container's extensions
        rpcContainer.loadExtensions();
        listeners.addAll(rpcContainer.getListeners());
        // The plug-ins' listeners, from the OSGi service registry
        pluginContainer.start();
        listeners.addAll(pluginContainer.services(SofaRuntimeEventListener.class));
        // Lower getOrder values come first; List.sort is stable, so listeners with equal order
        // keep the injector, RPC, plug-in sequence.
        listeners.sort(Comparator.comparingInt(SofaRuntimeEventListener::getOrder));

        // Parent-first delegation to the launcher's loader: classes it can load are shared, and
        // only the rest come from location.
        ClassLoader appClassLoader = new URLClassLoader(new URL[] { location.toURI().toURL() },
            Launcher.class.getClassLoader());
        deployment = DeploymentBuilder.build(location,
            DeploymentDescriptorConfiguration.getDefault(), appClassLoader);
        // Throws IllegalArgumentException when the config file is absent.
        Map<String, String> config = readConfig(appClassLoader);
        // The application name comes from the SYS_APP_NAME key, which a system property of the
        // same name overrides.
        app = new AppRuntime(config.get(AppConfiguration.SYS_APP_NAME), appClassLoader,
            new PropertiesAppConfiguration(config), framework.getSofaFrameworkConfiguration()
                .getConfig(SofaFrameworkConfiguration.SOFA_LOGGING_ROOT));
        // Registered before any event or deployment so that listeners and beans can find it by
        // name.
        framework.addApp(app);
        // The application's log setup; for a log4j2 one it registers Log4j2Drm
        new LoggingConfigurator().configure(new HashMap<>(config), appClassLoader);

        fire(SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED);
        app.getDynamicLogger(DynamicLogName.BOOT_LOG).info(
            "Deploying module " + deployment.getModuleName() + " from " + deployment.getPath());
        moduleContext = ModuleDeployer.deploy(app, deployment);
        // Called before the started events, so that asynchronous bean inits such as SlowInitBean's
        // have finished by then.
        AsyncTaskExecutor.ensureAsyncTasksFinish(app.getAppName());
        app.getDynamicLogger(DynamicLogName.BOOT_LOG).info(
            "Module " + deployment.getModuleName() + " started");
        fire(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_MODULES_STARTED);
        fire(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED);
        rpcContainer.afterProcess(app);
        // Activated on the calling thread in registration order; an exception here ends start, and
        // main then exits with status 1.
        for (LazyActivateBean lazyActivateBean : app.getLazyActivateBeans()) {
            lazyActivateBean.activate();
        }
        LOGGER.info("Application {} started", app.getAppName());
        return app;
    }

    public void stop() {
        // Fired while the module is still up; the stopped event follows once the context is
        // closed.
        fire(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_START_TO_STOP);
        if (moduleContext != null) {
            // Closing the Spring context destroys the module's beans before its RPC parts are
            // uninstalled.
            moduleContext.close();
            RpcContainer.uninstall(deployment.getModuleName(), app.getAppClassLoader());
        }
        fire(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STOPPED);
    }

    public PluginContainer getPluginContainer() {
        return pluginContainer;
    }

    /**
     * Every listener that supports the event handles it, in getOrder order; one that fails does
     * not keep the others from it.
     */
    public void fire(SofaRuntimeEvent.Type type) {
        // The event carries app as it stands, which is null if no application has been created
        // yet.
        SofaRuntimeEvent event = new SofaRuntimeEvent(type, app);
        for (SofaRuntimeEventListener listener : listeners) {
            try {
                if (listener.support(event)) {
                    listener.handleEvent(event);
                }
            } catch (Throwable e) {
                LOGGER.error("Listener " + listener.getClass().getName() + " failed on " + type, e);
            }
        }
    }

    /**
     * The application's config file, with the system properties over it.
     */
    private static Map<String, String> readConfig(ClassLoader appClassLoader) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = appClassLoader.getResourceAsStream(APP_CONFIG)) {
            if (in == null) {
                throw new IllegalArgumentException("The application has no " + APP_CONFIG);
            }
            properties.load(in);
        }
        // System properties win over the file: a -D setting with the same key replaces the file's
        // value.
        properties.putAll(System.getProperties());
        Map<String, String> config = new HashMap<>();
        // stringPropertyNames keeps only entries whose key and value are both strings, so any
        // non-string system property is dropped.
        for (String name : properties.stringPropertyNames()) {
            config.put(name, properties.getProperty(name));
        }
        return config;
    }
}
