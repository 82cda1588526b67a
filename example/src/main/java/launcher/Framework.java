/*
 * Registry of application runtimes keyed by application name; the same AppRuntime object is
 * returned both as context and as manager. The launcher installs one instance in the framework
 * holder, after which beans such as SampleService find their context by name.
 */
package launcher;

import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The container's part: the framework that holds the runtime of every deployed application.
 */
public class Framework implements SofaFramework {

    private final Map<String, AppRuntime>  apps = new ConcurrentHashMap<>();

    private final SofaFrameworkConfiguration configuration;

    public Framework(SofaFrameworkConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addApp(AppRuntime app) {
        // A second runtime with the same name replaces the first.
        apps.put(app.getAppName(), app);
    }

    @Override
    public SofaRuntimeContext getSofaRuntimeContext(String appName) {
        // Null for a name never added or already removed.
        return apps.get(appName);
    }

    @Override
    public SofaFrameworkConfiguration getSofaFrameworkConfiguration() {
        return configuration;
    }

    @Override
    public SofaRuntimeManager getSofaRuntimeManager(String appName) {
        return apps.get(appName);
    }

    @Override
    public void removeSofaRuntimeManager(String appName) {
        apps.remove(appName);
    }

    @Override
    public Set<String> getSofaFrameworkAppNames() {
        // A live view of the map's keys: later additions and removals show up in it.
        return apps.keySet();
    }
}
