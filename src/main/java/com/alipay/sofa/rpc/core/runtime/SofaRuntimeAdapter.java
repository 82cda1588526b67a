package com.alipay.sofa.rpc.core.runtime;

import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the RPC parts ask of the runtime: an application's settings, class loader and kind, and
 * the class loader of each published service (by its unique name).
 */
public class SofaRuntimeAdapter {

    private static final Log                      LOGGER              = LogFactory
                                                                          .getLog(SofaRuntimeAdapter.class);

    private static final Map<String, ClassLoader> SERVICE_CLASSLOADERS = new ConcurrentHashMap<String, ClassLoader>();

    public static boolean isDynamicModule(String appName) {
        SofaRuntimeContext context = getSofaRuntimeContext(appName);
        return context != null && context.isDynamicModule();
    }

    public static void registerService(String uniqueName, ClassLoader classLoader) {
        if (classLoader != null) {
            SERVICE_CLASSLOADERS.put(uniqueName, classLoader);
        }
    }

    public static void unregisterService(String uniqueName, ClassLoader classLoader) {
        SERVICE_CLASSLOADERS.remove(uniqueName);
    }

    /**
     * @return the class loader the service was published with, else this class's
     */
    public static ClassLoader getAppClassLoaderByService(String uniqueName) {
        ClassLoader classLoader = uniqueName == null ? null : SERVICE_CLASSLOADERS.get(uniqueName);
        return classLoader != null ? classLoader : SofaRuntimeAdapter.class.getClassLoader();
    }

    /**
     * @return the application's class loader, else the given one
     */
    public static ClassLoader getAppClassLoader(String appName, ClassLoader defaultClassLoader) {
        SofaRuntimeContext context = getSofaRuntimeContext(appName);
        return context != null && context.getAppClassLoader() != null ? context.getAppClassLoader()
            : defaultClassLoader;
    }

    public static String getAppProperty(String appName, String key, String defaultValue) {
        return ConfigUtil.getAppPropertyConfig(appName, key, defaultValue);
    }

    /**
     * A setting known under an old and a new name: the old name wins where it is set.
     */
    public static String getAppProperty(String appName, String oldKey, String newKey, String defaultValue) {
        String value = ConfigUtil.getAppPropertyConfig(appName, oldKey, null);
        return value != null ? value : ConfigUtil.getAppPropertyConfig(appName, newKey, defaultValue);
    }

    /**
     * As {@link #getAppProperty(String, String, String, String)}: the process's settings (system
     * properties) are read before the application's there.
     */
    public static String getFrameworkOrAppProperty(String appName, String oldKey, String newKey,
                                                   String defaultValue) {
        return getAppProperty(appName, oldKey, newKey, defaultValue);
    }

    /**
     * The RPC parts' events have no listener in this program: they are logged.
     */
    public static void postEvent(RpcEvent rpcEvent) {
        LOGGER.il(null, "RPC event " + rpcEvent.getType());
    }

    private static SofaRuntimeContext getSofaRuntimeContext(String appName) {
        SofaFramework framework = SofaFrameworkHolder.sofaFramework;
        return framework == null || appName == null ? null : framework.getSofaRuntimeContext(appName);
    }
}
