/*
 * Finds a logging configuration through the application class loader and applies it with Log4j 1
 * or Log4j2, both reached by reflection on classes from that loader. configure picks one resource,
 * then chooses the format from its file name. Log4j 1 files are read through replaceVariables,
 * which substitutes values from the properties map before parsing. For log4j2.xml the properties
 * go into ThreadContext instead, and the resulting logger context is handed to Log4j2Drm so levels
 * can change at runtime. configure writes into the map it is given, so the caller sees the added
 * and overwritten keys afterwards.
 */
package com.alipay.sofa.runtime.log;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;

/**
 * logging configurator working through reflection on the application class loader
 */
public class LoggingConfigurator {
    /**
     * Both defaults are class path resource names, tried before the root-level names further down.
     */
    public static final String DEFAULT_LOG4J_PATH = "config/log4j.xml";
    public static final String DEFAULT_LOG4J2_PATH = "config/log4j2.xml";

    /**
     * configure logging for application
     */
    public void configure(final Map<String, String> appProps,
                          final ClassLoader appClassLoader) throws Exception {
        String log4jPath = appProps.get("sofa_log4j_path");

        URL sofaConfigUrl = null;
        // With no sofa_log4j_path, config/log4j.xml wins over config/log4j2.xml. With a path set,
        // only that path is tried here, and if it is missing the search falls through to the
        // root-level names.
        if (Strings.isNullOrEmpty(log4jPath)) {
            sofaConfigUrl = appClassLoader.getResource(DEFAULT_LOG4J_PATH);
            if(sofaConfigUrl == null) {
                sofaConfigUrl = appClassLoader.getResource(DEFAULT_LOG4J2_PATH);
            }
        } else {
            sofaConfigUrl = appClassLoader.getResource(log4jPath);
        }

        if (sofaConfigUrl == null) {
            sofaConfigUrl = appClassLoader.getResource("log4j.xml");
        }

        if (sofaConfigUrl == null) {
            sofaConfigUrl = appClassLoader.getResource("log4j.properties");
        }

        if (sofaConfigUrl == null) {
            sofaConfigUrl = appClassLoader.getResource("log4j2.xml");
        }

        if(sofaConfigUrl == null) {
            // A match here ends the search with a name that none of the suffix checks below
            // accept.
            sofaConfigUrl = appClassLoader.getResource("log4j2.properties");
        }

        if (sofaConfigUrl == null) {
            SofaLogger.DEFAULT_LOG.warn("can not find log configuration!");
            return;
        }
        // The format is chosen only by file name suffix. Anything not ending in log4j.xml,
        // log4j.properties or log4j2.xml is logged and left unapplied.
        String fileName = sofaConfigUrl.getFile();
        // Only IOException is caught, logged and rethrown; class loading and reflection errors
        // reach the caller unchanged.
        try {
            if (fileName.endsWith("log4j.xml")) {
                Class domConfiguratorClass = appClassLoader
                    .loadClass("org.apache.log4j.xml.DOMConfigurator");
                Class logManagerClass = appClassLoader.loadClass("org.apache.log4j.LogManager");
                Class loggerRepositoryClass = appClassLoader
                    .loadClass("org.apache.log4j.spi.LoggerRepository");
                Method getLoggerRepositoryMethod = logManagerClass
                    .getMethod("getLoggerRepository");
                // getLoggerRepository is static, so the argument passed as target is not used as a
                // receiver.
                Object loggerRepository = getLoggerRepositoryMethod.invoke(loggerRepositoryClass);
                // The configuration is applied to the repository fetched above, not to a new one.
                Object domConfiguratorObject = domConfiguratorClass.newInstance();
                Method doConfigureMethod = domConfiguratorClass.getMethod("doConfigure",
                    InputStream.class, loggerRepositoryClass);
                // Reading through replaceVariables also resets sys_host_name in appProps before
                // the XML is parsed.
                InputStream filteredInput = replaceVariables(sofaConfigUrl.openStream(), appProps);
                doConfigureMethod.invoke(domConfiguratorObject, filteredInput, loggerRepository);
            } else {
                if (fileName.endsWith("log4j.properties")) {
                    Properties props = new Properties();
                    InputStream filteredInput = replaceVariables(sofaConfigUrl.openStream(), appProps);
                    props.load(filteredInput);
                    Class propertyConfiguratorClass = appClassLoader
                        .loadClass("org.apache.log4j.PropertyConfigurator");
                    Method configureMethod = propertyConfiguratorClass.getMethod("configure",
                        Properties.class);
                    // configure(Properties) is static, so the class object passed as target is
                    // ignored.
                    configureMethod.invoke(propertyConfiguratorClass, props);
                } else if(fileName.endsWith("log4j2.xml")){
                    // sys_host_name is overwritten with app_name, and log_root is exposed as
                    // loggingRoot. Every property is then put into ThreadContext, where the Log4j2
                    // configuration can read it.
                    appProps.remove("sys_host_name");
                    // For example, with app_name "shop" every later reader of the map sees
                    // sys_host_name "shop".
                    appProps.put("sys_host_name",appProps.get("app_name"));
                    String logRoot = appProps.get("log_root");
                    if(!Strings.isNullOrEmpty(logRoot)) {
                        appProps.put("loggingRoot", logRoot);
                    }
                    //put to ThreadContext
                    Class<?> threadContextClass = appClassLoader.loadClass("org.apache.logging.log4j.ThreadContext");
                    Method putMethod = threadContextClass.getMethod("put",String.class,String.class);
                    for(String key : appProps.keySet()){
                        // put is static, hence the null target; ThreadContext holds values per
                        // thread, so they are visible to lookups made on the current thread.
                        putMethod.invoke(null,key,appProps.get(key));
                    }
                    // The main file goes first, followed by every
                    // sofa-log4j2-configuration-fragment.xml on the class path. All of them are
                    // initialized together as one context named sofa-app-log4j2.
                    List<URI> configurations = new ArrayList<URI>();
                    configurations.add(sofaConfigUrl.toURI());
                    // getResources returns each matching fragment the loader can see, so several
                    // jars can each add one.
                    Enumeration<URL> log4j2ConfigurationFragments = appClassLoader.getResources("META-INF/sofa-log4j2-configuration-fragment.xml");
                    while (log4j2ConfigurationFragments.hasMoreElements()) {
                        configurations.add(log4j2ConfigurationFragments.nextElement().toURI());
                    }
                    Class configuratorClass = appClassLoader.loadClass("org.apache.logging.log4j.core.config.Configurator");
                    Method initializeMethod = configuratorClass.getMethod("initialize", String.class,ClassLoader.class,List.class,Object.class);
                    // The last argument is the external context, left null. A null result is
                    // passed on, and Log4j2Drm then only logs an error.
                    Object loggerContext = initializeMethod.invoke(null,"sofa-app-log4j2",appClassLoader,configurations,null);
                    // The instance is not kept here; its effect comes from the constructor
                    // registering it with DRM.
                    new Log4j2Drm(appClassLoader, appProps.get("app_name"), loggerContext);
                } else {
                    SofaLogger.DEFAULT_LOG.warn("configuration name is illegal : " + fileName);
                }
            }
        } catch (IOException e) {
            SofaLogger.DEFAULT_LOG.error("Could not open Log4j configuration file ");
            throw e;
        }
    }

    /**
     * This overwrites sys_host_name in sysProps with app_name before substitution.
     */
    private InputStream replaceVariables(final InputStream in,
                                         final Map<String, String> sysProps)
                                                                            throws UnsupportedEncodingException {
        // sysProps is the caller's map, so this overwrite outlasts the call.
        sysProps.remove("sys_host_name");
        sysProps.put("sys_host_name",sysProps.get("app_name"));
        return VariableFilter.getInstance().evaluate(sysProps, in, null);
    }

    /**
     * shutdown logging
     */
    public void shutdownLogging() {
        // Unlike configure, this uses LogManager linked to this class's own class loader rather
        // than the application class loader.
        LogManager.shutdown();
    }
}
