/*
 * A mutable record filled through setters and add methods and read back through getters. Most
 * getters return a field as set, but some derive a value. getUniqueName joins the interface or
 * generic interface, the fixed version and the unique id, and getUniqueNameProtocol appends a
 * protocol to it. getClientProtocol takes the first importer. getAsyncMethodSpecial and
 * getMethodClientTimeout fall back from a method's own special to interface-level settings. The
 * property object and the exporter, importer and special maps are handed out live rather than
 * copied, and publishPorts is the only ConcurrentHashMap.
 */
package com.alipay.sofa.rpc.core.context;

import com.alipay.sofa.rpc.core.filter.RpcFilterChain;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.service.api.ServiceListener;
import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Everything the RPC parts know of one published service or one reference: the interface, the
 * application, the properties packed into the provider's URL, the protocols it is exported or
 * imported over, its method specials and its registries.
 */
public class ServiceMetadata {

    /** the version part of the unique name; services here have one version */
    public static final String             VERSION             = "1.0";

    private String                         interfaceName;

    /**
     * getAsyncMethodSpecial searches this class for a method with the given name; when it is null,
     * the interface-level special carries no method.
     */
    private Class<?>                       ifClazz;

    /**
     * Added to the unique name as its third part, and only when it is non-empty.
     */
    private String                         uniqueId;

    private String                         appName;

    private ClassLoader                    appClassLoader;

    private ClassLoader                    serviceClassLoader;

    /**
     * Holds keys such as group and _TIMEOUT. getServiceProperties hands out this same object, so a
     * caller's changes show up in getGroup and getMethodClientTimeout.
     */
    private final Properties               serviceProperties   = new Properties();

    /**
     * Keyed by protocol in first-insertion order; adding a protocol again replaces its properties
     * but keeps its place.
     */
    private final Map<String, Properties>  exporters           = new LinkedHashMap<String, Properties>();

    /**
     * Ordered the same way as exporters, which fixes the client protocol to the protocol added
     * first.
     */
    private final Map<String, Properties>  importers           = new LinkedHashMap<String, Properties>();

    /**
     * ConcurrentHashMap rejects null keys, so a null protocol makes getPublishPort and
     * setPublishPort throw NullPointerException.
     */
    private final Map<String, Integer>     publishPorts        = new ConcurrentHashMap<String, Integer>();

    /**
     * Keyed by method name, so a second special with the same name replaces the first, and
     * overloads that share a name share one special.
     */
    private final Map<String, MethodSpecial> methodSpecials    = new LinkedHashMap<String, MethodSpecial>();

    private List<RpcRegistry>              rpcRegistries       = new ArrayList<RpcRegistry>();

    /**
     * Starts at a count of 1: the first countDown releases every waiter, later ones do nothing,
     * and the final latch is never reset.
     */
    private final CountDownLatch           addressWaitCountDownLatch = new CountDownLatch(1);

    private int                            addressWaitTime;

    /**
     * The interface-level invoke type; getAsyncMethodSpecial uses it for methods that have no
     * special of their own.
     */
    private String                         type;

    private String                         testUrl;

    private String                         targetUrl;

    /**
     * When it is non-empty, it replaces interfaceName in the unique name.
     */
    private String                         genericInterface;

    private boolean                        generic;

    private String                         loadBalanceName;

    private Object                         callbackHandler;

    private Object                         target;

    private ServiceListener                serviceListener;

    private RpcFilterChain                 rpcFilterChain;

    private UserThreadPool                 userThreadPool;

    /**
     * interface:version[:uniqueId], e.g. com.example.Hello:1.0 or com.example.Hello:1.0:a; a
     * generic reference names the generic interface it calls.
     */
    public String getUniqueName() {
        String name = Strings.isNullOrEmpty(genericInterface) ? interfaceName : genericInterface;
        // A null or empty uniqueId is treated the same way, with no trailing colon.
        return name + ":" + VERSION + (Strings.isNullOrEmpty(uniqueId) ? "" : ":" + uniqueId);
    }

    /**
     * The name a service is published and subscribed under for one protocol:
     * uniqueName@protocol, e.g. com.example.Hello:1.0@DEFAULT.
     */
    public String getUniqueNameProtocol(String protocol) {
        return getUniqueName() + "@" + protocol;
    }

    /**
     * The protocol a reference calls over: its first importer.
     */
    public String getClientProtocol() {
        // Null when nothing has been imported.
        return importers.isEmpty() ? null : importers.keySet().iterator().next();
    }

    /**
     * The registry group, from the service property "group"; null for the default group.
     */
    public String getGroup() {
        return getProperty("group");
    }

    public void addProperty(String key, String value) {
        // Properties rejects a null key or a null value with NullPointerException.
        serviceProperties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return serviceProperties.getProperty(key);
    }

    public Properties getServiceProperties() {
        return serviceProperties;
    }

    public void addExporter(String protocol, Properties properties) {
        exporters.put(protocol, properties);
    }

    public Map<String, Properties> getExporters() {
        return exporters;
    }

    public void addImporter(String protocol, Properties properties) {
        importers.put(protocol, properties);
    }

    public Map<String, Properties> getImporters() {
        return importers;
    }

    /**
     * @return the port published for the protocol, -1 when none is set
     */
    public int getPublishPort(String protocol) {
        Integer port = publishPorts.get(protocol);
        return port == null ? -1 : port;
    }

    public void setPublishPort(String protocol, int port) {
        publishPorts.put(protocol, port);
    }

    public void addMethodSpecial(MethodSpecial methodSpecial) {
        methodSpecials.put(methodSpecial.getName(), methodSpecial);
    }

    public MethodSpecial getMethodSpecial(String methodName) {
        return methodSpecials.get(methodName);
    }

    /**
     * @return the method's special when it is an AsyncMethodSpecial; for a method with no special
     *         under an asynchronous interface-level type, one of that type holding the method;
     *         else null
     */
    public AsyncMethodSpecial getAsyncMethodSpecial(String methodName) {
        MethodSpecial special = methodSpecials.get(methodName);
        // A method's own special wins, even a sync one or a plain MethodSpecial; the interface
        // type is used only when the method has none. For example, type "future" with no special
        // for sayHello gives a new future special named sayHello.
        if (special == null && !Strings.isNullOrEmpty(type) && !"sync".equalsIgnoreCase(type)) {
            // This special is built anew on each call and never stored, so anything set on it,
            // such as a callback handler, is lost.
            AsyncMethodSpecial interfaceLevel = new AsyncMethodSpecial();
            interfaceLevel.setName(methodName);
            interfaceLevel.setType(type);
            // Takes the first public method with that name, inherited ones included. The order of
            // getMethods is unspecified, so with overloads it is not fixed which one is held.
            for (Method method : ifClazz == null ? new Method[0] : ifClazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    interfaceLevel.setMethod(method);
                    break;
                }
            }
            return interfaceLevel;
        }
        // A plain MethodSpecial gives null here, even when its type is asynchronous.
        return special instanceof AsyncMethodSpecial ? (AsyncMethodSpecial) special : null;
    }

    /**
     * The timeout a reference sets for a method: the method's own, else the reference's
     * (_TIMEOUT); -1 when neither is set.
     */
    public long getMethodClientTimeout(String methodName) {
        MethodSpecial special = methodSpecials.get(methodName);
        // A timeout of 0 or less counts as unset: a special timeout of 0 with _TIMEOUT "3000"
        // gives 3000.
        if (special != null && special.getTimeout() > 0) {
            return special.getTimeout();
        }
        String timeout = getProperty("_TIMEOUT");
        // The property is parsed untrimmed, so text such as " 3000" or "3s" throws
        // NumberFormatException.
        return Strings.isNullOrEmpty(timeout) ? -1 : Long.parseLong(timeout);
    }

    public Collection<MethodSpecial> getMethodSpecials() {
        // A live view in insertion order, not a copy.
        return methodSpecials.values();
    }

    /**
     * Counted down as addresses arrive for a reference.
     */
    public CountDownLatch getAddressWaitCountDownLatch() {
        return addressWaitCountDownLatch;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Class<?> getIfClazz() {
        return ifClazz;
    }

    public void setIfClazz(Class<?> ifClazz) {
        this.ifClazz = ifClazz;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public ClassLoader getAppClassLoader() {
        return appClassLoader;
    }

    public void setAppClassLoader(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    public ClassLoader getServiceClassLoader() {
        return serviceClassLoader;
    }

    public void setServiceClassLoader(ClassLoader serviceClassLoader) {
        this.serviceClassLoader = serviceClassLoader;
    }

    public List<RpcRegistry> getRpcRegistries() {
        return rpcRegistries;
    }

    public void setRpcRegistries(List<RpcRegistry> rpcRegistries) {
        this.rpcRegistries = rpcRegistries;
    }

    public int getAddressWaitTime() {
        return addressWaitTime;
    }

    public void setAddressWaitTime(int addressWaitTime) {
        this.addressWaitTime = addressWaitTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Decides whether methods without a special get an asynchronous one from
        // getAsyncMethodSpecial.
        this.type = type;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * Changes what getUniqueName returns; names derived before this call keep the interface name.
     */
    public void setGenericInterface(String genericInterface) {
        this.genericInterface = genericInterface;
    }

    public boolean isGeneric() {
        return generic;
    }

    public void setGeneric(boolean generic) {
        // This is only a flag: the unique name changes with genericInterface, not with this
        // setting.
        this.generic = generic;
    }

    public String getLoadBalanceName() {
        return loadBalanceName;
    }

    public void setLoadBalanceName(String loadBalanceName) {
        this.loadBalanceName = loadBalanceName;
    }

    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public ServiceListener getServiceListener() {
        return serviceListener;
    }

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public RpcFilterChain getRpcFilterChain() {
        return rpcFilterChain;
    }

    public void setRpcFilterChain(RpcFilterChain rpcFilterChain) {
        this.rpcFilterChain = rpcFilterChain;
    }

    public UserThreadPool getUserThreadPool() {
        return userThreadPool;
    }

    public void setUserThreadPool(UserThreadPool userThreadPool) {
        this.userThreadPool = userThreadPool;
    }
}
