package launcher;

import com.alipay.slite.extension.AfterProcessExtension;
import com.alipay.slite.extension.SliteRuntimeExtension;
import com.alipay.slite.framework.AppConfigurationHolder;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.integration.uninstall.RpcUninstallProcessor;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * The container's part for the RPC parts: loads the lite container's extensions (the RPC runtime
 * extension) for their runtime event listeners and after-process hooks; declares the services and
 * references of an application's Spring XML through the runtime's binding converters and
 * adapters; tells the RPC parts when a module is uninstalled.
 */
public class RpcContainer {

    private static final Logger                  LOGGER                 = LoggerFactory.getLogger(RpcContainer.class);

    /** the components a published service registers */
    public static final ComponentType           SERVICE                = new ComponentType("service");

    private final List<SofaRuntimeEventListener> listeners              = new ArrayList<>();

    private final List<AfterProcessExtension>    afterProcessExtensions = new ArrayList<>();

    /**
     * The container's own settings, which the extensions read as they load: the root of the log
     * folders.
     */
    public static void configure(String loggingRoot) {
        Map<String, String> config = new HashMap<>();
        config.put("loggingRoot", loggingRoot);
        AppConfigurationHolder.config = new PropertiesAppConfiguration(config);
    }

    /**
     * Loads the extensions listed in META-INF/services. The router listener (sofaRouter), which
     * no extension lists, is taken from the RPC injector.
     */
    public void loadExtensions() {
        for (SliteRuntimeExtension extension : ServiceLoader.load(SliteRuntimeExtension.class,
            RpcContainer.class.getClassLoader())) {
            Map<Class, List<Object>> extensions = extension.extensionMap();
            for (Object listener : extensions.getOrDefault(SofaRuntimeEventListener.class,
                Collections.emptyList())) {
                listeners.add((SofaRuntimeEventListener) listener);
            }
            for (Object afterProcess : extensions.getOrDefault(AfterProcessExtension.class,
                Collections.emptyList())) {
                afterProcessExtensions.add((AfterProcessExtension) afterProcess);
            }
        }
        listeners.add(GuiceSingleton.getGuice().getInstance(
            Key.get(SofaRuntimeEventListener.class, Names.named("sofaRouter"))));
    }

    public List<SofaRuntimeEventListener> getListeners() {
        return listeners;
    }

    /**
     * Runs the after-process hooks once the application has started.
     */
    public void afterProcess(AppRuntime app) {
        for (AfterProcessExtension afterProcessExtension : afterProcessExtensions) {
            afterProcessExtension.process(app);
        }
    }

    /**
     * The parsers of the service and reference elements of an application's Spring XML.
     */
    public static List<BeanDefinitionParser> parsers(String appName) {
        return Arrays.asList(new RpcElementParser(RpcElementParser.SERVICE, appName),
            new RpcElementParser(RpcElementParser.REFERENCE, appName));
    }

    /**
     * The RPC parts drop what they keep of the module's classes.
     */
    public static void uninstall(String moduleName, ClassLoader classLoader) {
        GuiceSingleton.getGuice().getInstance(RpcUninstallProcessor.class).uninstall(moduleName,
            classLoader);
        LOGGER.info("Module {} uninstalled from the RPC parts", moduleName);
    }

    static AppRuntime app(String appName) {
        return (AppRuntime) SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext(appName);
    }

    /**
     * The binding converter of a binding element, by its tag name (e.g. binding.tr).
     */
    static BindingConverter converter(String tagName) {
        for (BindingConverter converter : SofaFrameworkHolder.injector.getInstance(Key
            .get(new TypeLiteral<Set<BindingConverter>>() {
            }))) {
            if (converter.supportTagName().equals(tagName)) {
                return converter;
            }
        }
        throw new IllegalArgumentException("No binding converter of <" + tagName + ">");
    }

    static BindingAdapter adapter(BindingType bindingType) {
        for (BindingAdapter adapter : SofaFrameworkHolder.injector.getInstance(Key
            .get(new TypeLiteral<Set<BindingAdapter>>() {
            }))) {
            if (adapter.getBindingType().getType().equals(bindingType.getType())) {
                return adapter;
            }
        }
        throw new IllegalArgumentException("No binding adapter of " + bindingType.getType());
    }

    /**
     * The contract of a service or reference declared in XML.
     */
    static class SpringContract implements Contract {

        private final Class<?> interfaceType;

        private final String   uniqueId;

        SpringContract(Class<?> interfaceType, String uniqueId) {
            this.interfaceType = interfaceType;
            this.uniqueId = uniqueId;
        }

        @Override
        public Class<?> getInterfaceType() {
            return interfaceType;
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getProperty(String key) {
            return null;
        }

        @Override
        public InterfaceMode getInterfaceMode() {
            return InterfaceMode.spring;
        }
    }
}
