/*
 * Publishes a bean of the application over a binding and records it as a "service" component.
 * afterPropertiesSet builds the contract from the interface and unique-id, converts the binding
 * element, finds the adapter and calls preOutBinding then outBinding. The component is then moved
 * to activated and registered with the application. destroy works in reverse: it first unregisters
 * the component, then calls preUnoutBinding and postUnoutBinding with the same contract, binding
 * and target. TargetImplementation is how the component exposes the published bean.
 */
package launcher;

import com.alipay.sofa.runtime.api.ServiceValidationException;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.component.Implementation;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

/**
 * The container's part: a service of the application's Spring XML, published over its binding
 * when the bean is created (the adapter's preOutBinding and outBinding) and unpublished when it
 * is destroyed; registered as a "service" component meanwhile.
 */
public class RpcServiceBean implements InitializingBean, DisposableBean, ApplicationContextAware,
                           BeanNameAware {

    private String                  appName;

    private String                  interfaceName;

    private String                  uniqueId;

    private Element                 bindingElement;

    /**
     * The bean named by the element's ref attribute.
     */
    private Object                  target;

    private String                  beanName;

    private ApplicationContext      applicationContext;

    private RpcContainer.SpringContract contract;

    private Binding                 binding;

    private BindingAdapter          adapter;

    /**
     * Set in afterPropertiesSet and needed by destroy to unregister.
     */
    private SimpleComponentInfo     component;

    @Override
    public void afterPropertiesSet() throws Exception {
        AppRuntime app = RpcContainer.app(appName);
        // The interface must load through the application's class loader; otherwise
        // ClassNotFoundException fails the bean's creation.
        contract = new RpcContainer.SpringContract(ClassUtils.forName(interfaceName,
            app.getAppClassLoader()), uniqueId);
        binding = RpcContainer.converter(bindingElement.getLocalName()).convert(bindingElement,
            new BindingConverterContext(applicationContext, false, appName, beanName));
        adapter = RpcContainer.adapter(binding.getBindingType());
        // preOutBinding runs before outBinding, and both run before the component is registered,
        // so a failing binding leaves no component behind.
        adapter.preOutBinding(contract, binding, target, app);
        adapter.outBinding(contract, binding, target, app);
        // Interface com.x.Foo with unique-id a gives the name com.x.Foo:a; an empty unique-id
        // gives just com.x.Foo.
        component = new SimpleComponentInfo(RpcContainer.SERVICE, interfaceName
                                                                  + (uniqueId.isEmpty() ? "" : ":"
                                                                                               + uniqueId),
            new TargetImplementation(beanName, target), app);
        // These calls only set the component's state, ending at ACTIVATED.
        component.register();
        component.resolve();
        component.activate();
        app.registerComponent(component);
    }

    @Override
    public void destroy() {
        AppRuntime app = RpcContainer.app(appName);
        // The component is removed before the binding is undone.
        app.unregisterComponent(component);
        adapter.preUnoutBinding(contract, binding, target, app);
        adapter.postUnoutBinding(contract, binding, target, app);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setBindingElement(Element bindingElement) {
        this.bindingElement = bindingElement;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The bean a service publishes.
     */
    static class TargetImplementation implements Implementation {

        private final String name;

        /**
         * Not final because setTarget may replace the published bean.
         */
        private Object       target;

        TargetImplementation(String name, Object target) {
            this.name = name;
            this.target = target;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getTarget() {
            return target;
        }

        @Override
        public void setTarget(Object target) {
            this.target = target;
        }

        @Override
        public Class<?> getTargetClass() {
            // Reports the class of the current target, so it follows any setTarget.
            return target.getClass();
        }

        @Override
        public boolean isSingleton() {
            // Always reported as a singleton that is neither lazy nor a factory.
            return true;
        }

        @Override
        public boolean isLazyInit() {
            return false;
        }

        @Override
        public boolean isFactory() {
            return false;
        }

        /**
         * No checks are made, so validation never fails.
         */
        @Override
        public void validate() throws ServiceValidationException {
        }
    }
}
