/*
 * Represents a tr RPC binding that wraps a TrBindingParam and reports health for reference
 * bindings. The constructor stores the param, the reference flag and the application context.
 * setCountDownLatch must then supply a latch before healthCheck runs on a reference binding,
 * because healthCheck reads the latch's count. A reference binding is healthy once that count is
 * zero, or at once when its param is in test-run mode with both URLs set. The binding's hash code
 * is the param's hash code.
 */
package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.health.HealthResult;

import java.util.concurrent.CountDownLatch;

import org.springframework.context.ApplicationContext;

/**
 * tr binding
 * 
 */
public class TrBinding extends RpcBinding {

    public static final String                          TAG_METHOD                     = "method";

    /**
     * Global attribute.
     */
    public static final String                          TAG_ATTRIBUTES                 = "global-attrs";

    public static final String                          TAG_ROUTE                      = "route";

    public static final String                          TAG_TARGET_URL                 = "target-url";

    public static final String                          TAG_TYPE                       = "type";

    public static final String                          TAG_WAIT_ADDRESS_TIME          = "address-wait-time";

    /**
     * 回调
     */
    public static final String                          TAG_CALLBACK_CLASS             = "callback-class";

    public static final String                          TAG_CALLBACK_REF               = "callback-ref";

    public static final String                          TAG_TIMEOUT                    = "timeout";

    public static final String                          TAG_GENERIC_INTERFACE          = "generic-interface";

    /**
     * Timeout for establishing a connection.
     */
    public static final String                          TAG_CONNECT_TIMEOUT            = "connect.timeout";

    /**
     * connection number
     */
    public static final String                          TAG_CONNECT_NUM                = "connect.num";

    public static final String                          TAG_IDLE_TIMEOUT               = "idle.timeout";

    public static final String                          TAG_IDLE_TIMEOUT_READ          = "idle.timeout.read";

    public static final String                          TAG_SERVICE_LISTENER           = "serviceListener";

    /**
     * TrBindingParam.getBindingType returns this same instance, so a binding and its param report
     * one type.
     */
    public static final BindingType                     TR_BINDING_TYPE                = new BindingType(
                                                                                           "tr");

    /**
     * whether this is a reference binding; only those are health checked
     */
    private final boolean                               referenceBinding;

    /**
     * healthy once its count is zero
     */
    private CountDownLatch                              countDownLatch;

    /**
     * Constructor.
     * @param bindingParam
     * @param applicationContext
     * @param referenceBinding
     */
    public TrBinding(TrBindingParam bindingParam, ApplicationContext applicationContext,
                     boolean referenceBinding) {
        this.setParam(bindingParam);
        // Fixed at construction; healthCheck consults it on every call, and only reference
        // bindings get a health verdict.
        this.referenceBinding = referenceBinding;
        this.applicationContext = applicationContext;
    }

    @Override
    public BindingType getBindingType() {
        return TR_BINDING_TYPE;
    }

    @Override
    public int getBindingHashCode() {
        // TrBindingParam's hash code mixes timeouts, connection and idle settings, callbacks,
        // type, generic interface, method infos and both URLs, but not weight, warm-up, thread
        // pool, load balancer, serializer or listener. So two params differing only in weight give
        // equal binding hash codes.
        return getParam().hashCode();
    }

    @Override
    public HealthResult healthCheck() {
        // A non-reference binding returns this result without setting health either way.
        HealthResult result = new HealthResult(getName());
        if (referenceBinding) {
            // For example, a latch made with count 1 reports unhealthy until it is counted down
            // once.
            long count = countDownLatch.getCount();
            // isHealthyDestine is true only in test-run mode with non-empty testUrl and targetUrl;
            // the latch count is then ignored.
            if (getParam().isHealthyDestine(getAppName())) {
                count = 0;
            }
            if (0 == count) {
                result.setHealthy(true);
            } else {
                result.setHealthy(false);
                result.setHealthReport("Addresses unavailable");
            }
        }
        return result;
    }

    @Override
    public TrBindingParam getParam() {
        // The constructor passes a TrBindingParam to setParam, so this cast holds for the param
        // stored there.
        return (TrBindingParam) super.getParam();
    }

    public boolean isReferenceBinding() {
        return referenceBinding;
    }

    /**
     * Setter Param
     * @param countDownLatch
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        // Must run before healthCheck on a reference binding, which calls getCount on this latch.
        this.countDownLatch = countDownLatch;
    }
}
