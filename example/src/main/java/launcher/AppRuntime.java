/*
 * Holds what the runtime knows about one deployed application and serves it through four runtime
 * interfaces at once; getComponentManager and getSofaRuntimeContext both return this object.
 * Components are grouped by type, module bean factories are kept by module name so
 * getAsyncInitMethodName can read bean definitions, and startup, shutdown and lazy-activation
 * callbacks are kept in registration order. The launcher creates it from the application's config,
 * registers it with the framework and later activates its lazy beans. Every collection is
 * concurrent, so registering and reading may overlap across threads.
 */
package launcher;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.api.event.ApplicationShutdownCallback;
import com.alipay.sofa.runtime.api.event.ApplicationStartupCallback;
import com.alipay.sofa.runtime.log.DynamicLogManager;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.RuntimeCallbackService;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;
import com.alipay.sofa.runtime.spring.parser.AsyncInitBeanDefinitionDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * The container's part: the runtime of one application, with its context, its components, its
 * modules' bean factories and its callbacks.
 */
public class AppRuntime implements SofaRuntimeContext, SofaRuntimeManager, ComponentManager,
                       RuntimeCallbackService {

    private final String                                             appName;

    private final ClassLoader                                        appClassLoader;

    private final AppConfiguration                                   appConfiguration;

    private final DynamicLogManager                                  dynamicLogManager;

    /**
     * A list is created per type on first registration and never removed, so a type stays in
     * getComponentTypes even after its last component is unregistered.
     */
    private final Map<ComponentType, List<ComponentInfo>>            components           = new ConcurrentHashMap<>();

    /**
     * Filled by addModuleBeanFactory; a second factory under the same module name replaces the
     * first.
     */
    private final Map<String, ConfigurableListableBeanFactory>       moduleBeanFactories  = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so the lists handed out by the getters can be iterated while callbacks are
     * added or removed, each iteration seeing a snapshot.
     */
    private final List<ApplicationStartupCallback>                   startupCallbacks     = new CopyOnWriteArrayList<>();

    private final List<ApplicationShutdownCallback>                  shutdownCallbacks    = new CopyOnWriteArrayList<>();

    private final List<LazyActivateBean>                             lazyActivateBeans    = new CopyOnWriteArrayList<>();

    public AppRuntime(String appName, ClassLoader appClassLoader,
                      AppConfiguration appConfiguration, String logRoot) {
        this.appName = appName;
        this.appClassLoader = appClassLoader;
        this.appConfiguration = appConfiguration;
        // The first argument is the application name plus a dot, e.g. "a." for an application
        // named a; logs go under logRoot.
        this.dynamicLogManager = new DynamicLogManager(appName + ".", logRoot, null);
    }

    public void registerComponent(ComponentInfo componentInfo) {
        // computeIfAbsent creates the list for a new type atomically, so concurrent first
        // registrations share one list; a component registered twice is listed twice.
        components.computeIfAbsent(componentInfo.getType(), type -> new CopyOnWriteArrayList<>())
            .add(componentInfo);
    }

    public void unregisterComponent(ComponentInfo componentInfo) {
        // Removes one entry equal to the argument; an unknown type or component is ignored.
        List<ComponentInfo> infos = components.get(componentInfo.getType());
        if (infos != null) {
            infos.remove(componentInfo);
        }
    }

    public void addModuleBeanFactory(String moduleName, ConfigurableListableBeanFactory beanFactory) {
        moduleBeanFactories.put(moduleName, beanFactory);
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public ClassLoader getAppClassLoader() {
        return appClassLoader;
    }

    @Override
    public boolean isDynamicModule() {
        // Always reports the application as not a dynamic module.
        return false;
    }

    @Override
    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    @Override
    public ComponentManager getComponentManager() {
        return this;
    }

    @Override
    public DynamicLogger getDynamicLogger(DynamicLogName dynamicLogName) {
        return dynamicLogManager.getLog(dynamicLogName);
    }

    @Override
    public SofaRuntimeContext getSofaRuntimeContext() {
        return this;
    }

    /**
     * The name is the init method of a bean marked async-init="true" in the module's XML.
     */
    @Override
    public String getAsyncInitMethodName(String moduleName, String beanName) {
        // Null when the module has no factory or the bean is not defined there; otherwise the
        // attribute set by the async-init decorator, itself null for a bean without async init.
        ConfigurableListableBeanFactory beanFactory = moduleBeanFactories.get(moduleName);
        if (beanFactory == null || !beanFactory.containsBeanDefinition(beanName)) {
            return null;
        }
        return (String) beanFactory.getBeanDefinition(beanName).getAttribute(
            AsyncInitBeanDefinitionDecorator.ASYNC_INIT_METHOD_NAME);
    }

    @Override
    public Collection<ComponentType> getComponentTypes() {
        return components.keySet();
    }

    @Override
    public Collection<ComponentInfo> getComponentInfosByType(ComponentType type) {
        List<ComponentInfo> infos = components.get(type);
        // An unknown type gets a fresh empty list so callers need no null check; a known type gets
        // the live list, so changes to it change the registry.
        return infos == null ? new ArrayList<ComponentInfo>() : infos;
    }

    @Override
    public void registerStartupCallback(ApplicationStartupCallback callback) {
        startupCallbacks.add(callback);
    }

    @Override
    public void unregisterStartupCallback(ApplicationStartupCallback callback) {
        startupCallbacks.remove(callback);
    }

    @Override
    public void registerShutdownCallback(ApplicationShutdownCallback callback) {
        shutdownCallbacks.add(callback);
    }

    @Override
    public void unregisterShutdownCallback(ApplicationShutdownCallback callback) {
        shutdownCallbacks.remove(callback);
    }

    @Override
    public List<ApplicationStartupCallback> getApplicationStartupCallbacks() {
        // The live list, not a copy; iterating it sees a snapshot because it is copy-on-write.
        return startupCallbacks;
    }

    @Override
    public List<ApplicationShutdownCallback> getApplicationShutdownCallbacks() {
        return shutdownCallbacks;
    }

    @Override
    public void registerLazyActivateBean(LazyActivateBean lazyActivateBean) {
        lazyActivateBeans.add(lazyActivateBean);
    }

    @Override
    public List<LazyActivateBean> getLazyActivateBeans() {
        // The launcher activates these in registration order after the application-started events.
        return lazyActivateBeans;
    }
}
