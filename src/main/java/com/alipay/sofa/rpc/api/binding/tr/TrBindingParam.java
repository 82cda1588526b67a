package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.runtime.api.binding.BindingType;

import java.util.ArrayList;
import java.util.List;

/**
 * tr binding param
 * 
 */
public class TrBindingParam extends RpcBindingParam {

    /**
     * Returns the same shared type constant as TrBinding, so a param and its binding always report
     * the same binding type.
     */
    @Override
    public BindingType getBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    /**
     * client response 超时时长 milliseconds
     */
    private long            clientTimeout               = -1;

    /**
     * client connection 超时时长 milliseconds
     */
    private long            clientConnectionTimeout     = 1000;

    /**
     * client 连接数
     */
    private int             clientConnectionNum         = -1;

    /**
     * Read from ConfigUtil once, when the instance is created; later changes to the heartbeat
     * setting do not reach existing params.
     */
    private int             clientIdleTimeout           = ConfigUtil.getHeartBeatInterval();

    /**
     * This default is fixed, unlike clientIdleTimeout, which comes from configuration.
     */
    private int             clientReadIdleTimeout       = 30;

    /**
     * 获取服务地址的等待时间
     */
    private int             addressWaitTime             = 0;

    /**
     * 异步回调
     */
    private String          callbackClass;

    /**
     * 异步回调
     */
    private String          callbackRef;

    /**
     * callback instance.
     */
    private Object          callbackHandler;

    private String          type;

    private String          genericInterface;

    /**
     * 服务订阅使用
     */
    private Object          serviceListener;

    /**
     * hessian or hessian2 (the default when unset)
     */
    private String          serializeType;

    /**
     * the provider's weight in its callers' load balance
     */
    private int             weight                      = 100;

    /**
     * how long (ms) a provider warms up with its warm-up weight; below 0 the application's
     * transmit setting gives both
     */
    private long            warmUpTime                  = -1;

    private int             warmUpWeight;

    /**
     * a UserThreadPool for the service's requests
     */
    private Object          threadPool;

    /**
     * name of the load balancer of a reference's calls; random when unset
     */
    private String          loadBalanceName;

    /**
     * tr method settings
     */
    private List<TrBindingMethodInfo> methodInfos                 = new ArrayList<TrBindingMethodInfo>();

    /**
     * Getter method for property <tt>clientTimeout</tt>.
     * 
     * @return property value of clientTimeout
     */
    public long getClientTimeout() {
        return clientTimeout;
    }

    /**
     * Setter method for property <tt>clientTimeout</tt>.
     * 
     * @param rpcClientTimeout value to be assigned to property clientTimeout
     */
    public void setClientTimeout(long rpcClientTimeout) {
        this.clientTimeout = rpcClientTimeout;
    }

    /**
     * Getter method for property <tt>clientConnectionTimeout</tt>.
     * 
     * @return property value of clientConnectionTimeout
     */
    public long getClientConnectionTimeout() {
        return clientConnectionTimeout;
    }

    /**
     * Setter method for property <tt>clientConnectionTimeout</tt>.
     * 
     * @param rpcClientConnectionTimeout value to be assigned to property clientConnectionTimeout
     */
    public void setClientConnectionTimeout(long rpcClientConnectionTimeout) {
        this.clientConnectionTimeout = rpcClientConnectionTimeout;
    }

    /**
     * Getter method for property <tt>clientConnectionNum</tt>.
     * 
     * @return property value of clientConnectionNum
     */
    public int getClientConnectionNum() {
        return clientConnectionNum;
    }

    /**
     * Setter method for property <tt>clientConnectionNum</tt>.
     * 
     * @param clientConnectionNum value to be assigned to property clientConnectionNum
     */
    public void setClientConnectionNum(int clientConnectionNum) {
        this.clientConnectionNum = clientConnectionNum;
    }

    /**
     * Getter method for property <tt>clientIdleTimeout</tt>.
     * 
     * @return property value of clientIdleTimeout
     */
    public int getClientIdleTimeout() {
        return clientIdleTimeout;
    }

    /**
     * Setter method for property <tt>clientIdleTimeout</tt>.
     * 
     * @param clientIdleTimeout value to be assigned to property clientIdleTimeout
     */
    public void setClientIdleTimeout(int clientIdleTimeout) {
        this.clientIdleTimeout = clientIdleTimeout;
    }

    /**
     * Getter method for property <tt>clientReadIdleTimeout</tt>.
     *
     * @return property value of clientReadIdleTimeout
     */
    public int getClientReadIdleTimeout() {
        return clientReadIdleTimeout;
    }

    /**
     * Setter method for property <tt>clientReadIdleTimeout</tt>.
     *
     * @param clientReadIdleTimeout value to be assigned to property clientReadIdleTimeout
     */
    public void setClientReadIdleTimeout(int clientReadIdleTimeout) {
        this.clientReadIdleTimeout = clientReadIdleTimeout;
    }

    /**
     * Getter method for property <tt>callbackHandler</tt>.
     * 
     * @return property value of callbackHandler
     */
    public Object getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * Setter method for property <tt>callbackHandler</tt>.
     * 
     * @param callbackHandler value to be assigned to property callbackHandler
     */
    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Getter method for property <tt>methodInfos</tt>.
     *
     * @return property value of methodInfos
     */
    public List<TrBindingMethodInfo> getMethodInfos() {
        // Returns the live list, not a copy; changes made through it alter hashCode.
        return methodInfos;
    }

    /**
     * Setter method for property <tt>methodInfos</tt>.
     *
     * @param methodInfos value to be assigned to property methodInfos
     */
    public void setMethodInfos(List<TrBindingMethodInfo> methodInfos) {
        // Replaces the list outright. A null list is accepted here and hashed as 0, but
        // addMethodInfo would then throw NullPointerException.
        this.methodInfos = methodInfos;
    }

    /**
     * Add a method info.
     * @param methodInfo
     */
    public void addMethodInfo(TrBindingMethodInfo methodInfo) {
        // Appends without checking for duplicates, so adding the same info twice keeps both
        // entries.
        methodInfos.add(methodInfo);
    }

    /**
     * Getter method for property <tt>callbackClass</tt>.
     * 
     * @return property value of callbackClass
     */
    public String getCallbackClass() {
        return callbackClass;
    }

    /**
     * Setter method for property <tt>callbackClass</tt>.
     * 
     * @param callbackClass value to be assigned to property callbackClass
     */
    public void setCallbackClass(String callbackClass) {
        this.callbackClass = callbackClass;
    }

    /**
     * Getter method for property <tt>callbackRef</tt>.
     * 
     * @return property value of callbackRef
     */
    public String getCallbackRef() {
        return callbackRef;
    }

    /**
     * Setter method for property <tt>callbackRef</tt>.
     * 
     * @param callbackRef value to be assigned to property callbackRef
     */
    public void setCallbackRef(String callbackRef) {
        this.callbackRef = callbackRef;
    }

    /**
     * Getter method for property <tt>addressWaitTime</tt>.
     * 
     * @return property value of addressWaitTime
     */
    public int getAddressWaitTime() {
        return addressWaitTime;
    }

    /**
     * Setter method for property <tt>addressWaitTime</tt>.
     * 
     * @param addressWaitTime value to be assigned to property addressWaitTime
     */
    public void setAddressWaitTime(int addressWaitTime) {
        this.addressWaitTime = addressWaitTime;
    }

    /**
     * Getter method for property <tt>type</tt>.
     * 
     * @return property value of type
     */
    public String getType() {
        return type;
    }

    /**
     * Setter method for property <tt>type</tt>.
     * 
     * @param type value to be assigned to property type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Getter method for property <tt>genericInterface</tt>.
     * 
     * @return property value of genericInterface
     */
    public String getGenericInterface() {
        return genericInterface;
    }

    /**
     * Setter method for property <tt>genericInterface</tt>.
     * 
     * @param genericInterface value to be assigned to property genericInterface
     */
    public void setGenericInterface(String genericInterface) {
        this.genericInterface = genericInterface;
    }

    /**
     * Getter method for property <tt>serviceListener</tt>.
     *
     * @return property value of serviceListener
     */
    public Object getServiceListener() {
        return serviceListener;
    }

    /**
     * Setter method for property <tt>serviceListener</tt>.
     *
     * @param listener value to be assigned to property serviceListener
     */
    public void setServiceListener(Object listener) {
        this.serviceListener = listener;
    }

    public String getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(String serializeType) {
        this.serializeType = serializeType;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getWarmUpTime() {
        return warmUpTime;
    }

    public void setWarmUpTime(long warmUpTime) {
        this.warmUpTime = warmUpTime;
    }

    public int getWarmUpWeight() {
        return warmUpWeight;
    }

    public void setWarmUpWeight(int warmUpWeight) {
        this.warmUpWeight = warmUpWeight;
    }

    public Object getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(Object threadPool) {
        this.threadPool = threadPool;
    }

    public String getLoadBalanceName() {
        return loadBalanceName;
    }

    public void setLoadBalanceName(String loadBalanceName) {
        this.loadBalanceName = loadBalanceName;
    }

    @Override
    public String toString() {
        // Lists testUrl but not targetUrl, serviceListener or originalClass.
        return "TrBindingParam{" + "clientTimeout=" + clientTimeout + ", clientConnectionTimeout="
               + clientConnectionTimeout + ", clientConnectionNum=" + clientConnectionNum
               + ", clientIdleTimeout=" + clientIdleTimeout + ", clientReadIdleTimeout="
               + clientReadIdleTimeout + ", addressWaitTime=" + addressWaitTime
               + ", callbackClass='" + callbackClass + '\'' + ", callbackRef='" + callbackRef
               + '\'' + ", callbackHandler=" + callbackHandler + ", type='" + type + '\''
               + ", genericInterface='" + genericInterface + '\'' + ", methodInfos=" + methodInfos
               + ", testUrl=" + testUrl + '}';
    }

    /**
     * Mixes the configuration fields with the usual 31 multiplier. serviceListener and
     * originalClass are left out, so params differing only in them hash alike.
     * TrBinding.getBindingHashCode returns this value, so changing any included field after
     * binding changes that binding's hash code.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit value into 32 bits by XOR of its halves. For the default -1 both halves
        // are all ones, so the result is 0.
        int result = (int) (clientTimeout ^ (clientTimeout >>> 32));
        // For the default 1000 the high half is zero, so this term is 1000.
        result = 31 * result + (int) (clientConnectionTimeout ^ (clientConnectionTimeout >>> 32));
        // int fields enter directly; overflow in the running sum wraps silently, which only
        // affects the hash value.
        result = 31 * result + clientConnectionNum;
        result = 31 * result + clientIdleTimeout;
        result = 31 * result + clientReadIdleTimeout;
        result = 31 * result + addressWaitTime;
        result = 31 * result + (callbackClass != null ? callbackClass.hashCode() : 0);
        result = 31 * result + (callbackRef != null ? callbackRef.hashCode() : 0);
        result = 31 * result + (callbackHandler != null ? callbackHandler.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (genericInterface != null ? genericInterface.hashCode() : 0);
        // A null list adds 0, while an empty list adds 1, so null and empty methodInfos hash
        // differently.
        result = 31 * result + (methodInfos != null ? methodInfos.hashCode() : 0);
        result = 31 * result + (testUrl != null ? testUrl.hashCode() : 0);
        // targetUrl is declared in RpcBindingParam but still takes part here.
        result = 31 * result + (targetUrl != null ? targetUrl.hashCode() : 0);
        return result;
    }
}
