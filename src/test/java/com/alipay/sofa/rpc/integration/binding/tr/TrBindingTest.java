/*
 * Checks how TrBindingConverter turns a binding.tr XML element into a TrBinding, and how
 * TrBindingAdapter turns that binding into a reference's ServiceMetadata. element() parses one
 * fixed XML text afresh for each use. The second argument of BindingConverterContext is true for a
 * reference and false for a service, and a service keeps only the timeout. The adapter test needs
 * a Spring context holding beans named cb and listener, because the element refers to them by
 * those names. It also needs minimal Contract and SofaRuntimeContext implementations.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.alipay.sofa.service.api.ServiceListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * A TR binding element becomes a TrBinding (TrBindingConverter), and a reference's metadata takes
 * the callbacks and the service listener the element names (TrBindingAdapter).
 */
public class TrBindingTest {

    /**
     * Global attributes give timeout 500, wait time 0, two connections, a test URL, the listener
     * and a callback; a route gives a target URL; echo is a callback method with its own timeout
     * 200 and callback, and add has only a name.
     */
    private static final String XML = "<binding.tr xmlns='http://schema.middleware.local/runtime'>"
                                      + "<global-attrs timeout='500' address-wait-time='0' connect.num='2'"
                                      + " test-url='127.0.0.1:12201' serviceListener='listener' callback-ref='cb'/>"
                                      + "<route target-url='10.0.0.1:12200'/>"
                                      + "<method name='echo' type='callback' callback-ref='cb' timeout='200'/>"
                                      + "<method name='add'/></binding.tr>";

    @Test
    public void referenceElementGivesItsSettingsAndMethods() throws Exception {
        // No Spring context is given, and the test shows that conversion alone succeeds without
        // one.
        TrBinding binding = new TrBindingConverter().convert(element(),
            new BindingConverterContext(null, true, "app", "hello"));
        TrBindingParam param = binding.getParam();
        assertEquals("app", binding.getAppName());
        assertEquals(500, param.getClientTimeout());
        assertEquals(0, param.getAddressWaitTime());
        assertEquals(2, param.getClientConnectionNum());
        assertEquals("127.0.0.1:12201", param.getTestUrl());
        assertEquals("10.0.0.1:12200", param.getTargetUrl());
        List<TrBindingMethodInfo> methods = param.getMethodInfos();
        // echo keeps its own type, its timeout of 200 and its callback cb.
        assertEquals("echo callback 200 cb", methods.get(0).getName() + " " + methods.get(0).getType() + " "
                                             + methods.get(0).getTimeout() + " " + methods.get(0).getCallbackRef());
        // add declares no type, so a reference gives it sync.
        assertEquals("add sync", methods.get(1).getName() + " " + methods.get(1).getType());
    }

    @Test
    public void serviceElementTakesTheTimeoutOnlyAndDefaultsIt() throws Exception {
        TrBindingParam param = new TrBindingConverter().convert(element(),
            new BindingConverterContext(null, false, "app", "hello")).getParam();
        assertEquals(500, param.getClientTimeout());
        // For a service, the test URL and a method's missing type are left null.
        assertNull(param.getTestUrl());
        assertNull(param.getMethodInfos().get(1).getType());
        // cloneNode(false) copies the element without its children, so the copy has no
        // global-attrs, route or method elements.
        Element bare = (Element) element().cloneNode(false);
        // With no timeout given, the client timeout falls back to 3000.
        assertEquals(3000, new TrBindingConverter().convert(bare,
            new BindingConverterContext(null, false, "app", "hello")).getParam().getClientTimeout());
    }

    @Test
    public void referenceMetadataTakesTheNamedCallbacksAndListener() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        // These bean names match the callback-ref and serviceListener attributes in the XML.
        context.registerBean("cb", Callback.class);
        context.registerBean("listener", Listener.class);
        // The context must be refreshed before the adapter can get its beans.
        context.refresh();
        TrBinding binding = new TrBindingConverter().convert(element(),
            new BindingConverterContext(context, true, "app", "hello"));

        ServiceMetadata metadata = new TrBindingAdapter().createReferenceMetadata(contract(), binding,
            runtimeContext());

        // The same cb bean is both echo's callback handler and the reference-wide one, taken from
        // the method and global attributes respectively.
        assertSame(context.getBean("cb"), metadata.getAsyncMethodSpecial("echo").getCallbackHandler());
        assertSame(context.getBean("cb"), metadata.getCallbackHandler());
        assertSame(context.getBean("listener"), metadata.getServiceListener());
        assertEquals(200, metadata.getMethodClientTimeout("echo"));
        // add has no timeout of its own, so it takes the global 500.
        assertEquals(500, metadata.getMethodClientTimeout("add"));
    }

    private static Element element() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing keeps the runtime namespace that the xmlns attribute declares on
        // each element.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * The class is empty; only its instance's identity as a bean is checked.
     */
    public static class Callback {
    }

    public static class Listener implements ServiceListener {
        /**
         * This does nothing; the test only checks that the listener instance ends up in the
         * metadata.
         */
        @Override
        public void onChanged(List<String> ips, Class<?> interfaceClass, String uniqueId, String protocol) {
        }
    }

    private static Contract contract() {
        return new Contract() {
            @Override
            public Class<?> getInterfaceType() {
                // Any interface will do here; the test checks only the settings taken from the
                // binding.
                return Runnable.class;
            }

            @Override
            public String getUniqueId() {
                // The contract has no unique id and no properties.
                return null;
            }

            @Override
            public String getProperty(String key) {
                return null;
            }

            @Override
            public InterfaceMode getInterfaceMode() {
                return InterfaceMode.spring;
            }
        };
    }

    private static SofaRuntimeContext runtimeContext() {
        return new SofaRuntimeContext() {
            @Override
            public String getAppName() {
                // This matches the app name given to the converter.
                return "app";
            }

            @Override
            public ClassLoader getAppClassLoader() {
                return TrBindingTest.class.getClassLoader();
            }

            @Override
            public boolean isDynamicModule() {
                return false;
            }

            @Override
            public AppConfiguration getAppConfiguration() {
                // Configuration, component manager and loggers are null, and the adapter's
                // reference path still completes with them in this test.
                return null;
            }

            @Override
            public ComponentManager getComponentManager() {
                return null;
            }

            @Override
            public DynamicLogger getDynamicLogger(DynamicLogName dynamicLogName) {
                return null;
            }
        };
    }
}
