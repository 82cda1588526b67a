package com.alipay.sofa.rpc.api.binding;

import com.alipay.sofa.rpc.core.util.RouteUtil;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Rpc Binding param
 * 
 */
public abstract class RpcBindingParam implements BindingParam {

    public static final String TAG_TEST_URL       = "test-url";

    /**
     * url used in test run mode
     */
    protected String           testUrl;

    /**
     * Checked together with testUrl in isHealthyDestine; both must be set for the test-run health
     * shortcut.
     */
    protected String           targetUrl;

    private Class<?>           originalClass;

    /**
     * Getter method for property <tt>targetUrl</tt>.
     * 
     * @return property value of targetUrl
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Setter method for property <tt>targetUrl</tt>.
     * 
     * @param targetUrl value to be assigned to property targetUrl
     */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * Getter method for property <tt>testUrl</tt>.
     * 
     * @return property value of testUrl
     */
    public String getTestUrl() {
        return testUrl;
    }

    /**
     * Setter method for property <tt>testUrl</tt>.
     * 
     * @param testUrl value to be assigned to property testUrl
     */
    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    /**
     * Getter method for property <tt>originalClass</tt>.
     * 
     * @return property value of originalClass
     */
    public Class<?> getOriginalClass() {
        return originalClass;
    }

    /**
     * Setter method for property <tt>originalClass</tt>.
     * 
     * @param originalClass value to be assigned to property originalClass
     */
    public void setOriginalClass(Class<?> originalClass) {
        this.originalClass = originalClass;
    }

    /**
     * The settings a binding adapter reads of every RPC binding; a protocol's parameter holds
     * them.
     */
    public abstract Object getCallbackHandler();

    public abstract List<? extends BindingMethodInfo> getMethodInfos();

    public abstract String getSerializeType();

    public abstract long getClientTimeout();

    public abstract int getClientConnectionNum();

    public abstract long getClientConnectionTimeout();

    public abstract int getClientIdleTimeout();

    public abstract int getClientReadIdleTimeout();

    public abstract String getType();

    public abstract int getAddressWaitTime();

    public abstract String getGenericInterface();

    public abstract Object getServiceListener();

    public abstract String getLoadBalanceName();

    /**
     * True only when the application runs in test-run mode and both testUrl and targetUrl are
     * non-null and non-empty. A missing or empty URL of either kind gives false. TrBinding treats
     * true as healthy without looking at its address latch.
     */
    public boolean isHealthyDestine(String appName) {
        return RouteUtil.isTestRunMode(appName) && !Strings.isNullOrEmpty(testUrl)
               && !Strings.isNullOrEmpty(targetUrl);
    }
}
