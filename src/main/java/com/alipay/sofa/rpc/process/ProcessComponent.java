/*
 * Turns service metadata into working RPC endpoints. consume picks the interface's class loader,
 * wraps a ServiceProxy handler in a Spring or cglib proxy, subscribes it to each registry and may
 * block until addresses arrive. registerProvider registers the service with each exported
 * protocol, and provide then publishes it to registries. Consumers with the same
 * protocol-qualified unique name share one RegistrySubscriber from serviceNameSubscriberMap; on
 * each registry push it diffs old and new addresses, drops removed connections, stores the new
 * list and counts down every waiting consumer's latch. Withdrawal is split into preUnProvide and
 * postUnProvide, and most of its teardown runs only for dynamic modules.
 */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.api.GenericService;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.context.UserThreadPool;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.fault.tolerance.common.RegulationResourceManager;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.alipay.sofa.rpc.remoting.spi.ConnectionHolder;
import com.alipay.sofa.service.api.ServiceListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.sf.cglib.proxy.Enhancer;

import org.springframework.aop.framework.ProxyFactory;

@Singleton
public class ProcessComponent implements ProcessService {

    /**
     * Logger for this class
     */
    private final static Log                        LOGGER                   = LogFactory
                                                                                 .getLog(ProcessComponent.class);
    /**
     * Logger for registry events
     */
    private final static Log                        LOGGER_REGISTRY          = LogFactory
                                                                                 .getLog("RPC-REGISTRY");

    protected List<ServiceMetadata>                 lazyPublishs             = new LinkedList<ServiceMetadata>();

    /**
     * Starts as an empty set, so every hook loop below does nothing when no hooks are injected;
     * hooks run in HashSet order, which is unspecified.
     */
    @Inject(optional = true)
    private final Set<ProcessHookService>           hookServices             = new HashSet<ProcessHookService>();

    @Inject
    protected RPCProtocolTemplateService            rpcProtocolTemplateService;

    @Inject
    private AddressService                          addressService;

    /**
     * Keyed by client protocol; it is looked up for each consumer to drop connections to addresses
     * that a registry push removed.
     */
    @Inject
    Map<String, ConnectionHolder>                   connectionHolderMap;

    /**
     * When present, it builds the ServiceProxy in consume in place of the default
     * SofaServiceProxy.
     */
    @Inject(optional = true)
    private ServiceProxyCreateHook                  serviceProxyCreateHook;

    /**
     * When present, it is told about every provider and consumer registration, but its unregister
     * calls only run for dynamic modules.
     */
    @Inject(optional = true)
    private MultiDeployProcessHook                  multiDeployProcessHook;

    /**
     * Maps a protocol-qualified unique name to the one subscriber shared by all consumers of that
     * name; consume creates entries, and unConsume only removes a consumer from its subscriber, so
     * the entry stays in the map.
     */
    private ConcurrentHashMap<String, RegistrySubscriber> serviceNameSubscriberMap = new ConcurrentHashMap<String, RegistrySubscriber>(
                                                                                       256);

    /**
     * Runs pre-consume hooks and picks the service class loader. Then, with that loader as the
     * thread's context loader, it builds the handler, joins the shared subscriber, subscribes to
     * every registry, builds the proxy, runs after-consume hooks and waits for addresses.
     */
    @Override
    public Object consume(ServiceMetadata metadata) throws SofaRpcException {
        //hook beforeClient

        for (ProcessHookService hookService : hookServices) {
            hookService.preConsume(metadata);
        }

        Class javaclass = metadata.getIfClazz();
        // GenericService consumers skip the class checks: they are marked generic and always use
        // the app class loader.
        if (javaclass != GenericService.class) {
            // prefer the app class loader, fall back to the interface's own class loader

            try {
                // The app class loader is accepted only if it resolves the interface name to the
                // very same Class as getIfClazz; a different Class object is treated like not
                // found, so the fallback below runs.
                Class appClass = Class.forName(metadata.getInterfaceName(), true,
                    metadata.getAppClassLoader());
                if (appClass != javaclass) {
                    throw new ClassNotFoundException();
                }
                metadata.setServiceClassLoader(metadata.getAppClassLoader());
            } catch (ClassNotFoundException e) {
                try {
                    // Fallback: the interface's own defining loader must be able to load the name,
                    // and it becomes the service loader; if it cannot, consume fails with a
                    // SofaRpcException that carries the first lookup's exception.
                    Class.forName(metadata.getInterfaceName(), true, metadata.getIfClazz()
                        .getClassLoader());
                    metadata.setServiceClassLoader(metadata.getIfClazz().getClassLoader());
                } catch (ClassNotFoundException e1) {
                    throw new SofaRpcException(LogCodes.getLog(
                        "02001", new Object[] { metadata.getInterfaceName() }), e);
                }
            }

        } else {
            metadata.setGeneric(true);
            metadata.setServiceClassLoader(metadata.getAppClassLoader());
        }

        // The caller's context class loader is saved here and restored in the finally block, so
        // every exit, including exceptions, leaves the thread as it was.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader newClassLoader = metadata.getServiceClassLoader();

            Thread.currentThread().setContextClassLoader(newClassLoader);

            ServiceProxy handler;
            if (serviceProxyCreateHook != null) {
                handler = serviceProxyCreateHook.createServiceProxy(metadata,
                    rpcProtocolTemplateService);
            } else {
                handler = new SofaServiceProxy(metadata, rpcProtocolTemplateService);
            }

            // one subscriber per service name
            String protocol = metadata.getClientProtocol();
            String serviceName = metadata.getUniqueNameProtocol(protocol);
            // get, then putIfAbsent, then get again: if two threads race, both end up with the
            // subscriber that won putIfAbsent, so consumers of one name are never split across two
            // subscribers.
            RegistrySubscriber callback = serviceNameSubscriberMap.get(serviceName);

            if (callback == null) {
                serviceNameSubscriberMap.putIfAbsent(serviceName, new RegistrySubscriber());
                callback = serviceNameSubscriberMap.get(serviceName);
            }

            // The consumer is added before subscribing, so a push delivered during subscribe
            // already updates its addresses and counts down its latch.
            callback.addMetaData(metadata);

            List<RpcRegistry> registries = metadata.getRpcRegistries();
            if (registries != null) {
                for (RpcRegistry rpcRegistry : registries) {
                    // Every registry gets the same shared callback, so pushes from any registry
                    // reach all consumers of this name.
                    rpcRegistry.subscribe(metadata, callback);
                }
            }
            Object proxy;
            // Dynamic-module apps get a cglib subclass proxy and other apps get a Spring AOP
            // proxy; both are defined in the service class loader with the handler intercepting
            // calls.
            if (SofaRuntimeAdapter.isDynamicModule(metadata.getAppName())) {
                proxy = generateRpcProxyUsingCglib(javaclass, newClassLoader, handler);
            } else {
                proxy = generateRpcProxyUsingSpring(javaclass, newClassLoader, handler);
            }

            //set target at metadata
            metadata.setTarget(proxy);

            if (multiDeployProcessHook != null) {
                // The multi-deploy hook receives the handler itself, not the proxy.
                multiDeployProcessHook.registerConsumer(metadata, handler);
            }

            // do hooks after consume
            for (ProcessHookService hookService : hookServices) {
                hookService.afterConsume(metadata);
            }

            // Read again because after-consume hooks may have replaced the target; consume returns
            // whatever the metadata holds at this point.
            proxy = metadata.getTarget();

            // May block here, still under the service class loader, until addresses arrive or the
            // configured wait runs out.
            waitAddressIfNecessary(metadata);

            LOGGER_REGISTRY.il(metadata.getAppName(), "00202", new Object[] { serviceName });

            return proxy;
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    /**
     * An interface is proxied by its interface, while a concrete class needs proxyTargetClass so
     * that Spring builds a subclass. Because addAdvice takes a Spring Advice, ServiceProxy must be
     * one.
     */
    protected Object generateRpcProxyUsingSpring(Class javaclass, ClassLoader proxyClassLoader,
                                                 ServiceProxy handler) {
        ProxyFactory factory = new ProxyFactory();
        if (javaclass.isInterface()) {
            factory.addInterface(javaclass);
        } else {
            factory.setTargetClass(javaclass);
            factory.setProxyTargetClass(true);
        }
        factory.addAdvice(handler);
        return factory.getProxy(proxyClassLoader);
    }

    /**
     * Always sets javaclass as the superclass, even for an interface, in which case cglib
     * implements that interface instead. The handler is the single callback for every intercepted
     * method, so ServiceProxy must be a cglib Callback.
     */
    protected Object generateRpcProxyUsingCglib(Class javaclass, ClassLoader proxyClassLoader,
                                                ServiceProxy handler) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(javaclass);
        enhancer.setCallback(handler);
        enhancer.setClassLoader(proxyClassLoader);
        return enhancer.create();
    }

    /**
     * Reverses consume for one consumer: it leaves the shared subscriber if one exists and
     * unsubscribes from every registry, and it tells the multi-deploy hook only for dynamic
     * modules. No hook services run here.
     */
    @Override
    public void unConsume(ServiceMetadata metadata, boolean isDynamicModule) throws SofaRpcException {
        String protocol = metadata.getClientProtocol();
        String serviceName = metadata.getUniqueNameProtocol(protocol);
        RegistrySubscriber subscribeCallback = serviceNameSubscriberMap.get(serviceName);
        if (subscribeCallback != null) {
            subscribeCallback.removeMetaData(metadata);
        }
        List<RpcRegistry> registries = metadata.getRpcRegistries();
        if (registries != null) {
            for (RpcRegistry rpcRegistry : registries) {
                rpcRegistry.unSubscribe(metadata);
            }
        }
        if (isDynamicModule && multiDeployProcessHook != null) {
            multiDeployProcessHook.unRegisterConsumer(metadata);
        }

        LOGGER_REGISTRY.il(metadata.getAppName(), "00218", new Object[] { serviceName });
    }

    /**
     * The wait time is in milliseconds. A positive value waits at most that long. -1 waits with no
     * limit, in 3-second slices. Zero or any other negative value skips waiting. An interrupt is
     * logged and swallowed, so consume still returns its proxy.
     */
    private void waitAddressIfNecessary(ServiceMetadata metadata) {
        try {
            if (metadata.getAddressWaitTime() > 0) {
                LOGGER.i(metadata.getAppName(), "00103",
                    new Object[] { metadata.getUniqueName(), metadata.getAddressWaitTime() });
                long start = System.currentTimeMillis();
                // The boolean result of await is ignored: a timeout without addresses is not an
                // error, and only the elapsed milliseconds are logged.
                metadata.getAddressWaitCountDownLatch().await(metadata.getAddressWaitTime(),
                    TimeUnit.MILLISECONDS);
                LOGGER.i(metadata.getAppName(), "00104",
                    new Object[] { metadata.getUniqueName(), System.currentTimeMillis() - start });
            } else if (metadata.getAddressWaitTime() == -1) {
                // wait without limit, warning every 3 seconds while no address has arrived
                LOGGER.i(metadata.getAppName(), "00103",
                    new Object[] { metadata.getUniqueName(), metadata.getAddressWaitTime() });

                long start = System.currentTimeMillis();
                while (metadata.getAddressWaitCountDownLatch().getCount() > 0) {
                    metadata.getAddressWaitCountDownLatch()
                        .await(3 * 1000, TimeUnit.MILLISECONDS);
                    if (metadata.getAddressWaitCountDownLatch().getCount() > 0) {
                        LOGGER.w(metadata.getAppName(), "03102",
                            new Object[] { metadata.getUniqueName() });
                    }
                }

                // Here the elapsed time is logged in whole seconds, unlike the milliseconds above;
                // for example, a 7500 ms wait logs 7.
                LOGGER.i(metadata.getAppName(), "00104", new Object[] { metadata.getUniqueName(),
                        (System.currentTimeMillis() - start) / 1000 });
            }
        } catch (InterruptedException e) {
            LOGGER.w(metadata.getAppName(), e, "03101", new Object[] { metadata.getUniqueName() });
        }
    }

    /**
     * Runs pre-provide hooks, registers the service with every exporter protocol and fills in
     * unset publish ports, strips blacklisted properties and registers the service with the
     * runtime. A protocol failure is logged and rethrown, so later protocols are not attempted and
     * earlier ones stay registered.
     */
    @Override
    public void registerProvider(ServiceMetadata metadata) throws SofaRpcException {
        //beforeServer
        for (ProcessHookService hookService : hookServices) {
            hookService.preProvide(metadata);
        }

        // compatibility properties
        metadata.addProperty("v", "4.0");
        metadata.addProperty("p", "1");

        // The custom pool is registered under the unique name; postUnProvide unregisters it only
        // for dynamic modules.
        if (metadata.getUserThreadPool() != null) {
            UserThreadPool.registerUserThread(metadata.getUniqueName(),
                metadata.getUserThreadPool());
        }

        // register the provider for every exported protocol
        Map<String, Properties> exporters = metadata.getExporters();
        for (String rpcProtocolType : exporters.keySet()) {
            try {
                rpcProtocolTemplateService.registerProvider(rpcProtocolType, metadata);

                // -1 marks an unset port, which is replaced by the protocol's publish port for
                // this app.
                if (metadata.getPublishPort(rpcProtocolType) == -1) {
                    metadata.setPublishPort(rpcProtocolType,
                        rpcProtocolTemplateService.getPublishPort(rpcProtocolType,
                            metadata.getAppName()));
                }
            } catch (SofaRpcException e) {
                LOGGER.e(
                    metadata.getAppName(),
                    e,
                    "04101",
                    new Object[] { rpcProtocolType, metadata.getUniqueName() });
                throw e;
            }
        }
        // strip properties that must not be published
        List<String> blackList = MetadataPropertyBlackList.blackList;
        // This runs after protocol registration, so protocols still see these keys during
        // registration, but the keys are gone from the service properties for any later publish.
        for (int i = 0; i < blackList.size(); i++) {
            String key = blackList.get(i);
            metadata.getServiceProperties().remove(key);
        }

        // Registers the service with the runtime under the service class loader; preUnProvide
        // undoes this only for dynamic modules.
        SofaRuntimeAdapter.registerService(metadata.getUniqueName(),
            metadata.getServiceClassLoader());

        if (multiDeployProcessHook != null) {
            multiDeployProcessHook.registerProvider(metadata);
        }
    }

    /**
     * Publishes the metadata to each configured registry and then runs after-provide hooks; no
     * protocol registration happens here.
     */
    @Override
    public void provide(ServiceMetadata metadata) throws SofaRpcException {

        List<RpcRegistry> registries = metadata.getRpcRegistries();
        if (registries != null) {
            for (RpcRegistry rpcRegistry : registries) {
                rpcRegistry.publish(metadata);
            }
        }

        //do plainbean services hooks
        for (ProcessHookService hookService : hookServices) {
            hookService.afterProvide(metadata);
        }
    }

    /**
     * First half of withdrawal: the service is always unpublished from registries, but runtime
     * unregistration happens only for dynamic modules; protocol teardown is left to postUnProvide.
     */
    @Override
    public void preUnProvide(ServiceMetadata metadata, boolean isDynamicModule) throws SofaRpcException {
        List<RpcRegistry> registries = metadata.getRpcRegistries();
        if (registries != null) {
            for (RpcRegistry rpcRegistry : registries) {
                rpcRegistry.unPublish(metadata);
            }
        }

        if (isDynamicModule) {
            SofaRuntimeAdapter.unregisterService(metadata.getUniqueName(),
                metadata.getServiceClassLoader());
        }
    }

    /**
     * Does nothing unless isDynamicModule is set. It then unregisters from every exporter
     * protocol, logging and rethrowing the first failure, which skips the remaining steps, and
     * finally drops the thread pool and tells the multi-deploy hook.
     */
    @Override
    public void postUnProvide(ServiceMetadata metadata, boolean isDynamicModule) throws SofaRpcException {
        if (isDynamicModule) {
            Map<String, Properties> exporters = metadata.getExporters();
            for (String rpcProtocolType : exporters.keySet()) {
                try {
                    rpcProtocolTemplateService.unregisterProvider(rpcProtocolType, metadata);
                } catch (SofaRpcException e) {
                    LOGGER.e(metadata.getAppName(), e, "04102",
                        new Object[] { rpcProtocolType, metadata.getUniqueName() });
                    throw e;
                }
            }

            if (metadata.getUserThreadPool() != null) {
                UserThreadPool.unRegisterUserThread(metadata.getUniqueName());
            }

            if (multiDeployProcessHook != null) {
                multiDeployProcessHook.unRegisterProvider(metadata);
            }
        }
    }

    /**
     * Registry callback shared by all consumers of one service name. Each push variant stores the
     * new addresses for every consumer and then counts down each consumer's latch, which releases
     * waitAddressIfNecessary.
     */
    class RegistrySubscriber extends SubscribeCallback {

        /**
         * Copy-on-write, so push handling can iterate while consume adds consumers; adding is
         * unsynchronized, while removal, latch counting and repeat notification lock on the
         * subscriber.
         */
        private List<ServiceMetadata> metadatas = new CopyOnWriteArrayList<ServiceMetadata>();

        public void addMetaData(ServiceMetadata metadata) {
            metadatas.add(metadata);

        }

        public synchronized void removeMetaData(ServiceMetadata metadata) {
            metadatas.remove(metadata);

        }

        @Override
        public void handleData(String dataId, List<String> dataList) {
            doHandleData(dataId, dataList);
            // Latches are counted down only after the addresses are stored, so a released consume
            // already has addresses to use.
            addressArrive();
        }

        @Override
        public void handleMultiData(String dataId, Map<String, List<String>> dataMap) {
            doHandleMultiData(dataId, dataMap);
            addressArrive();
        }

        /**
         * The multi-deploy variants are handled exactly like the plain single-list and grouped
         * pushes.
         */
        @Override
        public void handleMultiDeploy2Data(String dataId, List<String> dataList) {
            doHandleData(dataId, dataList);
            addressArrive();
        }

        @Override
        public void handleMultiDeploy2MultiData(String dataId, Map<String, List<String>> dataMap) {
            doHandleMultiData(dataId, dataMap);
            addressArrive();
        }

        /**
         * Counts down every consumer's latch; for a latch already at zero, countDown does nothing.
         */
        private synchronized void addressArrive() {

            for (ServiceMetadata metadata : metadatas) {
                metadata.getAddressWaitCountDownLatch().countDown();
            }
        }

        private void doHandleData(String dataId, List<String> dataList) {
            // A null push is treated as an empty list, so every previously known address counts as
            // removed.
            if (dataList == null) {
                dataList = new ArrayList<String>(0);
            }
            printData(dataId, dataList);
            // The old addresses are read before the new list is stored, so the diff reflects only
            // this push.
            List<AddressInfo> oldList = addressService.getServiceAddresses(dataId, false);
            List<String> add = new ArrayList<String>();
            List<String> remove= new ArrayList<String>();

            compareAddressList(oldList, dataList, add, remove);

            for (ServiceMetadata metadata : metadatas) {
                ConnectionHolder holder = connectionHolderMap.get(metadata.getClientProtocol());
                // For each consumer, connections to removed addresses are dropped through the
                // holder for that consumer's protocol; consumers whose protocol has no holder are
                // skipped.
                if (holder != null && CommonUtils.isNotEmpty(remove)) {
                    for (String address : remove) {
                        holder.remove(metadata, address);
                    }
                }

                addressService.setServiceAddresses(dataId, dataList, metadata);
            }

            // The added and removed lists are passed once per push, not once per consumer.
            RegulationResourceManager.processResource(dataId, add, remove);

            // Only single-list pushes reach service listeners; doHandleMultiData does not notify
            // them.
            handleServiceListener(dataList);
        }

        /**
         * For each consumer with a listener, uniqueId comes from the protocol-qualified name. With
         * exactly three colon-separated parts it is the third part up to its first '@', so
         * "a:b:c@d" gives "c"; with any other number of parts it is empty.
         */
        private void handleServiceListener(List<String> addresses) {
            for (ServiceMetadata metadata : metadatas) {
                ServiceListener listener = metadata.getServiceListener();
                if (listener != null) {
                    String protocol = metadata.getClientProtocol();
                    String serviceName = metadata.getUniqueNameProtocol(protocol);
                    String[] info = serviceName.split(":");
                    String uniqueId;
                    if (info.length == 3) {
                        uniqueId = info[2].substring(0, info[2].indexOf("@"));
                    } else {
                        uniqueId = "";
                    }
                    // Listeners receive the list that AddressUtil.getIPList returns for this
                    // push's address strings, together with the interface, uniqueId and protocol.
                    List<String> newIps = AddressUtil.getIPList(addresses);
                    listener.onChanged(newIps, metadata.getIfClazz(), uniqueId, protocol);
                }

            }
        }

        /**
         * Counts down every later consumer's latch until its count is no higher than the first
         * consumer's count; for example, if the first is at 0 and another is at 1, the other goes
         * to 0. Latches already at or below the first's count are left alone.
         */
        public synchronized void subscribeRepeatNotify() {
            if (metadatas.size() > 1) {
                long firstCountDownCount = metadatas.get(0).getAddressWaitCountDownLatch().getCount();
                for (int index = 1; index < metadatas.size(); index++) {
                    while (metadatas.get(index).getAddressWaitCountDownLatch().getCount() > firstCountDownCount) {
                        metadatas.get(index).getAddressWaitCountDownLatch().countDown();
                    }
                }
            }
        }

        private void printData(String dataId, List<String> dataList) {
            StringBuilder sb = new StringBuilder();
            for (String provider : dataList) {
                sb.append("  >>> ").append(provider).append("\n");
            }
            // Logged under the first consumer's app name, which is null when the subscriber has no
            // consumers.
            LOGGER_REGISTRY.il(getAppName(), "00204",
                new Object[] { dataId, dataList.size(), sb.toString() });
        }

        private void doHandleMultiData(String dataId, Map<String, List<String>> dataMap) {
            // A null map is treated as empty, so every previously known address in every group
            // counts as removed.
            if (dataMap == null) {
                dataMap = new HashMap<String, List<String>>();
            }
            Map<String, List<AddressInfo>> oldMap = addressService
                .getServiceMultiAddresses(dataId, false);
            List<String> add = new ArrayList<String>();
            List<String> remove = new ArrayList<String>();
            compareAddressMap(oldMap, dataMap, add, remove);

            for (ServiceMetadata metadata : metadatas) {
                ConnectionHolder holder = connectionHolderMap.get(metadata.getClientProtocol());
                if (holder != null && CommonUtils.isNotEmpty(remove)) {
                    for (String address : remove) {
                        holder.remove(metadata, address);
                    }
                }
                addressService.setServiceMultiAddresses(dataId, dataMap, metadata);
            }
            RegulationResourceManager.processResource(dataId, add, remove);
            // count totals the addresses across all groups for the log; for example, groups of 2
            // and 3 addresses log 5.
            int count = 0;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
                sb.append("  --- ").append(entry.getKey()).append("\n");
                for (String str : entry.getValue()) {
                    sb.append("   >>> ").append(str).append("\n");
                    count++;
                }
            }
            LOGGER_REGISTRY.il(getAppName(), "00204",
                new Object[] { dataId, count, sb.toString() });
        }

        /**
         * Returns the app name of the first consumer, or null once the subscriber has no consumers
         * left.
         */
        public String getAppName() {
            if (metadatas.size() > 0) {
                return metadatas.get(0).getAppName();
            }
            return null;
        }
    }

    /**
     * Diffs the old AddressInfo entries, compared by toString, against the new strings: strings
     * only in the new list go to add, and strings only in the old list go to remove. For example,
     * old [A,B] and new [B,C] give add [C] and remove [A]. Each old match removes one copy from
     * tmpList, so extra duplicates in the new list count as added.
     */
    protected void compareAddressList(List<AddressInfo> oldList, List<String> dataList,
                                    List<String> add, List<String> remove) {
        if (CommonUtils.isEmpty(oldList)) {
            if (CommonUtils.isNotEmpty(dataList)) {
                add.addAll(dataList);
            }
        } else {
            if (CommonUtils.isEmpty(dataList)) {
                for (AddressInfo oldAddress : oldList) {
                    remove.add(oldAddress.toString());
                }
            } else {
                if (CommonUtils.isNotEmpty(oldList)) {
                    List<String> oldStrList = new ArrayList<String>();
                    for (AddressInfo oldAddress : oldList) {
                        oldStrList.add(oldAddress.toString());
                    }

                    // what is left in tmpList afterwards is new
                    List<String> tmpList = new ArrayList<String>(dataList);
                    for (String oldAddress : oldStrList) {
                        if (tmpList.contains(oldAddress)) {
                            tmpList.remove(oldAddress);
                        } else {
                            remove.add(oldAddress);
                        }
                    }
                    add.addAll(tmpList);
                }
            }
        }
    }

    /**
     * Diffs group by group. Keys in both maps go through compareAddressList, keys only in the old
     * map have all their addresses removed, and keys only in the new map have all their addresses
     * added. For example, old {g1:[A]} and new {g1:[A,B], g2:[C]} give add [B,C].
     */
    protected void compareAddressMap(Map<String, List<AddressInfo>> oldMap,
                                   Map<String, List<String>> newMap, List<String> add,
                                   List<String> remove) {
        if (CommonUtils.isEmpty(oldMap)) {
            if (CommonUtils.isNotEmpty(newMap)) {
                for (Map.Entry<String, List<String>> newEntry : newMap.entrySet()) {
                    add.addAll(newEntry.getValue());
                }
            }
        } else {
            if (CommonUtils.isEmpty(newMap)) {
                for (Map.Entry<String, List<AddressInfo>> oldEntry : oldMap.entrySet()) {
                    for (AddressInfo oldAddress : oldEntry.getValue()) {
                        remove.add(oldAddress.toString());
                    }
                }
            } else {
                if (CommonUtils.isNotEmpty(oldMap)) {
                    // A copy of newMap, so matched keys can be removed and the leftovers treated
                    // as new groups without changing the caller's map.
                    Map<String, List<String>> mapTmp = new HashMap<String, List<String>>(newMap);
                    for (Map.Entry<String, List<AddressInfo>> oldEntry : oldMap.entrySet()) {
                        String key = oldEntry.getKey();
                        List<AddressInfo> oldList = oldEntry.getValue();
                        if (mapTmp.containsKey(key)) {
                            List<String> newList = mapTmp.remove(key);
                            compareAddressList(oldList, newList, add, remove);
                        } else {
                            for (AddressInfo oldAddress : oldList) {
                                remove.add(oldAddress.toString());
                            }
                        }
                    }
                    for (Map.Entry<String, List<String>> newEntry : mapTmp.entrySet()) {
                        add.addAll(newEntry.getValue());
                    }
                }
            }
        }
    }
}
