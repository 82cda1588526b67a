/*
 * Acts as a factory bean whose product is the proxy a binding adapter makes for a referenced
 * service. afterPropertiesSet resolves the interface on the application's class loader, converts
 * the binding element with the converter for its tag, finds the adapter for the resulting binding
 * type and asks it for the proxy. getObject returns that proxy, and destroy unbinds with the same
 * contract, binding and adapter, so initialization must have run first.
 */
package launcher;

import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

/**
 * The container's part: a reference of the application's Spring XML. The bean is the proxy the
 * binding adapter makes (inBinding) when the bean is created; it is unbound when destroyed.
 */
public class RpcReferenceBean implements FactoryBean<Object>, InitializingBean, DisposableBean,
                             ApplicationContextAware, BeanNameAware {

    private String                      appName;

    private String                      interfaceName;

    private String                      uniqueId;

    private Element                     bindingElement;

    private String                      beanName;

    private ApplicationContext          applicationContext;

    /**
     * Contract, binding and adapter are kept so destroy undoes exactly what afterPropertiesSet set
     * up.
     */
    private RpcContainer.SpringContract contract;

    private Binding                     binding;

    private BindingAdapter              adapter;

    private Object                      proxy;

    @Override
    public void afterPropertiesSet() throws Exception {
        AppRuntime app = RpcContainer.app(appName);
        contract = new RpcContainer.SpringContract(getObjectType(), uniqueId);
        // The binding element's local name, e.g. binding.tr, selects the converter; the flag
        // passed is true here and false in RpcServiceBean.
        binding = RpcContainer.converter(bindingElement.getLocalName()).convert(bindingElement,
            new BindingConverterContext(applicationContext, true, appName, beanName));
        adapter = RpcContainer.adapter(binding.getBindingType());
        proxy = adapter.inBinding(contract, binding, app);
    }

    @Override
    public Object getObject() {
        // Null until afterPropertiesSet has run.
        return proxy;
    }

    @Override
    public Class<?> getObjectType() {
        // With no interface set the type is reported as not known in advance.
        if (interfaceName == null) {
            return null;
        }
        // The class is resolved on each call against the application's class loader; an unknown
        // name throws IllegalArgumentException.
        return ClassUtils.resolveClassName(interfaceName, RpcContainer.app(appName).getAppClassLoader());
    }

    @Override
    public void destroy() {
        // Uses the application looked up again by name, with the contract and binding stored at
        // initialization.
        adapter.unInBinding(contract, binding, RpcContainer.app(appName));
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

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
