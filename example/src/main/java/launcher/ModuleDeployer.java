/*
 * Builds a module's Spring context in a fixed order and hands it back refreshed. First a bean
 * factory is made on the application's class loader, added to the application under the module
 * name and given the runtime's post processors. Next a context is made over that factory, and an
 * XML reader loads each Spring XML of the deployment into it. The context is then refreshed, and
 * last a Spring component wrapping it is moved straight to activated and registered with the
 * application. springXmlLocations turns the deployment's XML streams into locations the context
 * resolves, and AppNamespaceHandlerResolver gives the reader one SOFA namespace handler that
 * carries the application's name.
 */
package launcher;

import com.alipay.sofa.runtime.spi.deployment.AbstractDeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.JarDeploymentDescriptor;
import com.alipay.sofa.runtime.spring.AppConfigurationBeanPostProcessor;
import com.alipay.sofa.runtime.spring.AppNameAwareBeanPostProcessor;
import com.alipay.sofa.runtime.spring.AsyncProxyBeanPostProcessor;
import com.alipay.sofa.runtime.spring.HealthCheckCallbackBeanPostProcessor;
import com.alipay.sofa.runtime.spring.LazyActivateBeanPostProcessor;
import com.alipay.sofa.runtime.spring.SofaNamespaceHandler;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.runtime.spring.SpringContextImplementationImpl;
import com.alipay.sofa.runtime.spring.StandardZipApplicationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The container's part: creates a module's Spring context from its deployment, with the
 * runtime's bean post processors, and registers it as the module's Spring component.
 */
public class ModuleDeployer {

    public static StandardZipApplicationContext deploy(AppRuntime app,
                                                       DeploymentDescriptor deployment) {
        String appName = app.getAppName();
        ClassLoader appClassLoader = app.getAppClassLoader();
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        // Bean classes of the module are loaded by the application's class loader, so they see the
        // same classes as the rest of the application.
        beanFactory.setBeanClassLoader(appClassLoader);
        // The factory is added to the application before any bean exists, ahead of the refresh
        // below.
        app.addModuleBeanFactory(deployment.getModuleName(), beanFactory);
        // These post processors apply to every bean of the module created by this factory, in the
        // order they are added here.
        beanFactory.addBeanPostProcessor(new AppConfigurationBeanPostProcessor(app
            .getAppConfiguration()));
        beanFactory.addBeanPostProcessor(new AppNameAwareBeanPostProcessor(appName));
        beanFactory.addBeanPostProcessor(new LazyActivateBeanPostProcessor(app));
        beanFactory.addBeanPostProcessor(new HealthCheckCallbackBeanPostProcessor(appName));
        beanFactory.addBeanPostProcessor(new AsyncProxyBeanPostProcessor(appName, deployment
            .getModuleName()));

        // The context is built over the prepared factory, so the definitions the reader loads and
        // the post processors above meet in one place.
        StandardZipApplicationContext context = new StandardZipApplicationContext(appName, app
            .getAppConfiguration().getConfig(), deployment, beanFactory);
        context.setClassLoader(appClassLoader);
        // The context is both the registry the definitions go to and the loader that resolves the
        // locations built by springXmlLocations.
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
        reader.setResourceLoader(context);
        reader.setBeanClassLoader(appClassLoader);
        // A jar's resources are open streams, from which the mode can not be detected.
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_XSD);
        reader.setNamespaceHandlerResolver(new AppNamespaceHandlerResolver(appClassLoader,
            appName));
        // Each XML is loaded in the order the deployment's map yields them, all before the single
        // refresh.
        for (String location : springXmlLocations(deployment)) {
            reader.loadBeanDefinitions(context.getResource(location));
        }
        // Refreshing creates the beans, so the service and reference beans bind here; an exception
        // from any bean leaves this method before the component is made.
        context.refresh();

        // The component is named by the module; register, resolve and activate only set its state,
        // so it is ACTIVATED when the application registers it.
        SimpleComponentInfo component = new SimpleComponentInfo(
            SpringComponent.SPRING_COMPONENT_TYPE, deployment.getModuleName(),
            new SpringContextImplementationImpl(context), app);
        component.register();
        component.resolve();
        component.activate();
        app.registerComponent(component);
        return context;
    }

    /**
     * A jar's XMLs are read from the jar, a folder's from their files.
     */
    private static List<String> springXmlLocations(DeploymentDescriptor deployment) {
        List<String> locations = new ArrayList<>();
        // Every descriptor passed in must be an AbstractDeploymentDescriptor, or the cast fails.
        Map<String, InputStream> xmls = ((AbstractDeploymentDescriptor) deployment)
            .getSpringContextAsStream();
        for (Map.Entry<String, InputStream> xml : xmls.entrySet()) {
            try {
                // The streams are only closed; the reader opens each XML again from its location,
                // and a failing close is rethrown unchecked.
                xml.getValue().close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // A jar key such as META-INF/spring/a.xml becomes bundle-jar:META-INF/spring/a.xml; a
            // folder's key /app/m/a.xml becomes file:/app/m/a.xml.
            locations.add(deployment instanceof JarDeploymentDescriptor ? "bundle-jar:"
                                                                         + xml.getKey()
                : new File(xml.getKey()).toURI().toString());
        }
        return locations;
    }

    /**
     * Hands the application's name to the runtime's namespace handler before its init.
     */
    static class AppNamespaceHandlerResolver extends DefaultNamespaceHandlerResolver {

        private final String     appName;

        /**
         * The same handler mapping files the default resolver reads, loaded at once so resolve can
         * see which class a URI maps to.
         */
        private final Properties mappings;

        /**
         * Made on the first SOFA namespace met and then shared by every URI mapped to that handler
         * class.
         */
        private NamespaceHandler appHandler;

        AppNamespaceHandlerResolver(ClassLoader classLoader, String appName) {
            super(classLoader);
            this.appName = appName;
            try {
                // A failure to read the mappings aborts the constructor, and with it the
                // deployment, as an unchecked exception.
                this.mappings = PropertiesLoaderUtils.loadAllProperties(
                    DEFAULT_HANDLER_MAPPINGS_LOCATION, classLoader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public NamespaceHandler resolve(String namespaceUri) {
            // URIs mapped to any other class, or not mapped at all, get the default resolution and
            // handler.
            if (!SofaNamespaceHandler.class.getName().equals(mappings.getProperty(namespaceUri))) {
                return super.resolve(namespaceUri);
            }
            // The name is set before init so the handler's parsers are built knowing the
            // application.
            if (appHandler == null) {
                SofaNamespaceHandler handler = new SofaNamespaceHandler();
                handler.setAppName(appName);
                handler.init();
                appHandler = handler;
            }
            return appHandler;
        }
    }
}
