/*
 * Turns a binding XML element into a TrBinding. convert(Element) fills a TrBindingParam from the
 * element's global-attrs, route and method children, then passes it to convert(TrBindingParam),
 * which wraps it with the context's application context, app name and bean id. The context's
 * inBinding flag chooses reference parsing (many client attributes, per-method call type and
 * callbacks) or service parsing (timeout only). Two optional injected hooks can supply the
 * parameter and method-info objects and adjust them after parsing; without them, plain new
 * instances are used.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.integration.binding.CommonBindingConverter;
import com.alipay.sofa.rpc.integration.binding.spi.BindingConverterHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingCovertMethodHook;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * BindingConverter
 */
public class TrBindingConverter extends CommonBindingConverter {

    /**
     * Optional injection leaves this null when no hook is bound, so each use is null-checked.
     */
    @Inject(optional = true)
    private BindingConverterHook<TrBindingParam> bindingConverterHook;

    /**
     * Same optional pattern for per-method info; each use is null-checked.
     */
    @Inject(optional = true)
    private BindingCovertMethodHook<TrBindingMethodInfo> bindingCovertMethodHook;

    /**
     * Also the last step of the element-based convert, after the parameter is fully parsed.
     */
    @Override
    public TrBinding convert(TrBindingParam bindingParam, BindingConverterContext bindingConverterContext) {
        //convert to Binding
        TrBinding binding = new TrBinding(bindingParam, bindingConverterContext.getApplicationContext(),
            bindingConverterContext.isInBinding());

        binding.setAppName(bindingConverterContext.getAppName());
        binding.setBeanId(bindingConverterContext.getBeanId());
        return binding;
    }

    @Override
    public TrBinding convert(Element element, BindingConverterContext bindingConverterContext) {
        // The hook's object replaces this default outright, and later steps call methods on it, so
        // a null from the hook would fail.
        TrBindingParam param = new TrBindingParam();
        if (null != bindingConverterHook) {
            param = bindingConverterHook.createParameter(element, bindingConverterContext);
        }
        // True means a reference (client) binding, false a service binding; this chooses the
        // attribute parser and the method parser.
        boolean inBinding = bindingConverterContext.isInBinding();
        // Only the first matching direct child is read; later global-attrs elements are ignored.
        Element attributesElement = DomUtils.getChildElementByTagName(element, "global-attrs");
        if (attributesElement != null) {
            if (inBinding) {
                parseRefAttrElement(attributesElement, param);
            } else {
                parseSerAttrElement(attributesElement, param);
            }
        }
        Element routeElement = DomUtils.getChildElementByTagName(element, "route");
        if (routeElement != null) {
            parseRouteElement(routeElement, param);
        }

        // Only direct children are scanned, and non-element nodes such as whitespace text are
        // skipped; method elements are parsed in document order.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Matches on the local name, so a namespace prefix does not matter, but a DOM
                // built without namespace awareness gives null here and no method matches.
                if ("method".equals(n.getLocalName())) {
                    Element methodElement = (Element) n;
                    if (inBinding) {
                        parseRefMethodInfo(methodElement, param);
                    } else {
                        parseSerMethodInfo(methodElement, param);
                    }
                }
            }
        }
        // A missing timeout parses to -10 and is never stored, so if the parameter's own timeout
        // is zero or negative it becomes 3000 here.
        if (param.getClientTimeout() <= 0) {
            param.setClientTimeout(3000);
        }
        // Runs after the 3000 default, so the hook sees that value and can still override it.
        if (null != bindingConverterHook) {
            bindingConverterHook.postProcessParameter(param, element, bindingConverterContext);
        }
        return convert(param, bindingConverterContext);
    }

    @Override
    public BindingType supportBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    @Override
    public String supportTagName() {
        return "binding." + TrBinding.TR_BINDING_TYPE.getType();
    }

    /**
     * A missing attribute reads as an empty string, which leaves any existing target URL
     * unchanged.
     */
    protected void parseRouteElement(Element element, TrBindingParam param) {
        String targetUrl = element.getAttribute("target-url");
        if (!Strings.isNullOrEmpty(targetUrl)) {
            param.setTargetUrl(targetUrl);
        }
    }

    /**
     * Parse <global-attrs> element with reference attributes.
     *
     * @param attrElement
     * @param param
     */
    protected void parseRefAttrElement(Element attrElement, TrBindingParam param) {
        // Missing values parse to -10 and non-positive ones are skipped; text that is not a number
        // throws NumberFormatException.
        long timeout = parseLong(attrElement.getAttribute("timeout"));
        if (timeout > 0) {
            param.setClientTimeout(timeout);
        }
        int addressWaitTime = parseInt(attrElement.getAttribute("address-wait-time"));
        // The cut-off is -2 rather than 0, so 0 and -1 are stored but the -10 from a missing
        // attribute is not; for example "-1" is set, while "" and "-5" are skipped.
        if (addressWaitTime > -2) {
            param.setAddressWaitTime(addressWaitTime);
        }
        long connTimeout = parseLong(attrElement.getAttribute("connect.timeout"));
        if (connTimeout > 0) {
            param.setClientConnectionTimeout(connTimeout);
        }
        int connectNum = parseInt(attrElement.getAttribute("connect.num"));
        if (connectNum > 0) {
            param.setClientConnectionNum(connectNum);
        }
        int idleTimeout = parseInt(attrElement.getAttribute("idle.timeout"));
        if (idleTimeout > 0) {
            param.setClientIdleTimeout(idleTimeout);
        }
        int readIdleTimeout = parseInt(attrElement.getAttribute("idle.timeout.read"));
        if (readIdleTimeout > 0) {
            param.setClientReadIdleTimeout(readIdleTimeout);
        }
        String testURL = attrElement.getAttribute("test-url");
        if (!Strings.isNullOrEmpty(testURL)) {
            param.setTestUrl(testURL);
        }
        String genericInterface = attrElement.getAttribute("generic-interface");
        if (!Strings.isNullOrEmpty(genericInterface)) {
            param.setGenericInterface(genericInterface);
        }
        String type = attrElement.getAttribute("type");
        if (!Strings.isNullOrEmpty(type)) {
            param.setType(type);
        }
        // listener
        String serviceListener = attrElement.getAttribute("serviceListener");
        if (!Strings.isNullOrEmpty(serviceListener)) {
            param.setServiceListener(serviceListener);
        }
        // callback
        param.setCallbackClass(attrElement.getAttribute("callback-class"));
        // Both callback attributes are copied without a check, so an absent one is stored as an
        // empty string.
        param.setCallbackRef(attrElement.getAttribute("callback-ref"));
    }

    protected void parseSerAttrElement(Element attrElement, TrBindingParam param) {
        // The service side reads only timeout, into the same client timeout field as the reference
        // side.
        long timeout = parseLong(attrElement.getAttribute("timeout"));
        if (timeout > 0) {
            param.setClientTimeout(timeout);
        }
    }

    /**
     * Parse <method> element of a service binding.
     *
     * @param methodElement
     * @param param
     */
    private void parseSerMethodInfo(Element methodElement, TrBindingParam param) {
        // The hook's createMethodInfo result replaces this default when a hook is bound.
        TrBindingMethodInfo method = new TrBindingMethodInfo();
        if (null != bindingCovertMethodHook) {
            method = bindingCovertMethodHook.createMethodInfo();
        }

        method.setName(methodElement.getAttribute("name"));
        // A timeout that is missing or not positive leaves the method info's own timeout
        // unchanged.
        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            method.setTimeout(timeout);
        }
        if (null != bindingCovertMethodHook) {
            // false tells the hook this method belongs to a service binding.
            bindingCovertMethodHook.postProcessMethodInfo(methodElement, method, false);
        }

        param.addMethodInfo(method);
    }

    /**
     * Parse <method> element of a reference binding.
     *
     * @param methodElement
     * @param param
     */
    private void parseRefMethodInfo(Element methodElement, TrBindingParam param) {
        TrBindingMethodInfo method = new TrBindingMethodInfo();
        if (null != bindingCovertMethodHook) {
            method = bindingCovertMethodHook.createMethodInfo();
        }

        method.setName(methodElement.getAttribute("name"));
        String type = methodElement.getAttribute("type");
        // A missing or empty type falls back to "sync".
        if (Strings.isNullOrEmpty(type)) {
            type = "sync";
        }
        method.setType(type);

        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            method.setTimeout(timeout);
        }
        // The comparison ignores case, so "CALLBACK" also reads the callback attributes; for other
        // types they are left unset.
        if ("callback".equalsIgnoreCase(method.getType())) {
            method.setCallbackClass(methodElement.getAttribute("callback-class"));
            method.setCallbackRef(methodElement.getAttribute("callback-ref"));
        }
        if (null != bindingCovertMethodHook) {
            // true marks the reference side; the hook runs after the sync default and the timeout,
            // so it can override them.
            bindingCovertMethodHook.postProcessMethodInfo(methodElement, method, true);
        }

        // The method info is added only after the hook has finished with it.
        param.addMethodInfo(method);
    }
}
