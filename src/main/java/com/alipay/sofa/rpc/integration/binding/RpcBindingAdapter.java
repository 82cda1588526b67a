/*
 * Publishes SOFARPC providers and releases consumers on behalf of the runtime's binding layer.
 * preOutBinding decides, through the optional judgment hook, whether a contract is published,
 * records that decision under the contract's unique name, builds metadata through the subclass and
 * registers it with the shared ProcessService. outBinding reuses the recorded decision, reads the
 * metadata back from the data store's "_metadatas" entry and calls provide. unInBinding releases
 * consumer metadata kept in bindingServiceMetadataMap. Helper methods fill the metadata shared by
 * both sides and derive the "interface:version[:uniqueId]" key that links these calls.
 */
package com.alipay.sofa.rpc.integration.binding;

import com.alipay.sofa.rpc.api.binding.BindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.filter.RpcFilterChain;
import com.alipay.sofa.rpc.core.filter.RpcFilterChainBuild;
import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.ConcurrentHashSet;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterJudgmentHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.process.ProcessService;
import com.alipay.sofa.rpc.registry.ComponentPublishService;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.service.api.ServiceListener;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SOFARPC 的BindingAdapter
 */
public abstract class RpcBindingAdapter<T extends RpcBinding> implements BindingAdapter<T> {

    private final static Log LOGGER = LogFactory.getLog(RpcBindingAdapter.class);

    /**
     * Static, so one ProcessService is shared by every adapter instance; it is fetched lazily from
     * Guice the first time getProcessService is called.
     */
    private static ProcessService processService;

    /**
     * Not injected here; when it is null, createCommonMetadata starts from a plain
     * ServiceMetadata.
     */
    protected BindingAdapterHook bindingAdapterHook;

    /**
     * Optional; when it is absent, every binding counts as one to publish.
     */
    @Inject(optional = true)
    protected BindingAdapterJudgmentHook<RpcBinding, SofaRuntimeContext> bindingAdapterJudgmentHook;

    /**
     * Optional; when it is absent, no service is ever added to notNeedPublishServiceSet.
     */
    @Inject(optional = true)
    protected ComponentPublishService componentPublishService;

    /**
     * Optional; when it is present, it supplies the per-method special objects and post-processes
     * async ones.
     */
    @Inject(optional = true)
    protected BindingMethodHook<AsyncMethodSpecial, MethodSpecial, BindingMethodInfo> bindingMethodHook;

    //<uniquename, bool> 为发布过程中的临时变量， key：接口名、版本号及服务别名。
    protected Map<String, Boolean>                 bindingAdapterJudgmentMap  = new ConcurrentHashMap<String, Boolean>(256);

    /** <binding, metadata> */
    protected ConcurrentHashMap<T, ServiceMetadata> bindingServiceMetadataMap = new ConcurrentHashMap<T, ServiceMetadata>(256);

    /**
     * Unique names whose app does not publish its interface; lets outBinding return FALSE instead
     * of throwing when no metadata is found.
     */
    protected Set<String>                          notNeedPublishServiceSet   = new ConcurrentHashSet<String>();

    /**
     * Holds the provider metadata map read by getServiceMetadata.
     */
    @Inject
    private DataStoreService                       dataStoreService;

    @Override
    public void preOutBinding(Object contract, T binding, Object target, SofaRuntimeContext sofaRuntimeContext) {

        String uniqueName = getUniqueName((Contract) contract);

        //用bindingAdapterJudgmentHook判断是否需要创建并注册metadata
        if (null == bindingAdapterJudgmentHook
            || bindingAdapterJudgmentHook.outBindingJudgment(contract, binding, target, sofaRuntimeContext)) {

            // TRUE is stored before metadata is created or registered, so a later outBinding skips
            // the hook even if registration below throws.
            bindingAdapterJudgmentMap.put(uniqueName, Boolean.TRUE);

            ServiceMetadata metadata = createServiceMetadata(contract, binding, sofaRuntimeContext, target);

            try {
                //注册provider元数据
                getProcessService().registerProvider(metadata);

                //判断服务是否注册到注册中心
                if (componentPublishService != null
                    && !componentPublishService.needPublishInterface(metadata.getAppName().trim())) {
                    // The name is recorded only after registerProvider succeeded.
                    notNeedPublishServiceSet.add(uniqueName);
                }
            } catch (Exception e) {
                throw new ServiceRuntimeException(LogCodes.getLog("02104"), e);
            }
        } else {
            // A stored FALSE makes outBinding return FALSE without asking the hook again.
            bindingAdapterJudgmentMap.put(uniqueName, Boolean.FALSE);
        }
    }

    @Override
    public Object outBinding(Object contract, T binding, Object target, SofaRuntimeContext sofaRuntimeContext) {
        //若判断不需要发布则直接返回。
        if (!judgeBinding(contract, binding, target, sofaRuntimeContext)) {
            return Boolean.FALSE;
        }

        String uniqueName = getUniqueName((Contract) contract);
        // Metadata comes from the data store, not from this adapter's maps.
        ServiceMetadata metadata = getServiceMetadata(uniqueName);
        if (metadata == null) {
            //判断该服务是否需要注册到注册中心
            if (notNeedPublishServiceSet.contains(uniqueName)) {
                // A missing entry is expected for services marked in preOutBinding as not needing
                // publication.
                return Boolean.FALSE;
            }
            throw new ServiceRuntimeException(LogCodes.getLog("00304", uniqueName));
        }

        try {
            //做实际provider发布操作
            getProcessService().provide(metadata);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02104"), e);
        }

        return Boolean.TRUE;
    }

    /**
     * Returns the decision recorded by preOutBinding when one exists. Otherwise it asks the hook,
     * or returns true when there is no hook. This fallback result is not cached.
     */
    private boolean judgeBinding(Object contract, T binding, Object target, SofaRuntimeContext sofaRuntimeContext) {
        String uniqueName = getUniqueName((Contract) contract);
        Boolean result = bindingAdapterJudgmentMap.get(uniqueName);
        if (result != null) {
            return result;
        }

        if (null == bindingAdapterJudgmentHook
            || bindingAdapterJudgmentHook.outBindingJudgment(contract, binding, target, sofaRuntimeContext)) {
            return true;
        }
        return false;
    }

    @Override
    public void unInBinding(Object contract, T binding, SofaRuntimeContext sofaRuntimeContext) {
        // Only bindings for which a subclass stored metadata are released; any other binding is a
        // no-op.
        ServiceMetadata metadata = bindingServiceMetadataMap.get(binding);
        if (metadata != null) {
            try {
                boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
                getProcessService().unConsume(metadata, isDynamicModule);
                // The entry is removed only after unConsume succeeds, so a failure leaves it in
                // the map.
                bindingServiceMetadataMap.remove(binding);
            } catch (Exception e) {
                throw new ServiceRuntimeException(LogCodes.getLog("02424"), e);
            }
        }
    }

    /**
     * Loads the instance only while the static field is still null.
     */
    private synchronized void initProcessService() {
        if (processService == null) {
            processService = GuiceSingleton.getGuice().getInstance(ProcessService.class);

        }
    }

    protected ProcessService getProcessService() {
        initProcessService();
        return processService;
    }


    /**
     * 处理公共部分元数据（provider侧和consumer侧元数据)
     */
    protected void processCommonMetadata(ServiceMetadata metadata, RpcBinding rpcBinding) {
        // Fills fields that provider and consumer metadata share from the binding's param. Values
        // that are unset or out of range are either left off or replaced by defaults.
        RpcBindingParam param = rpcBinding.getParam();

        //先将param指定的全局callbackHandler生效
        Object globalCallbackHandler = param.getCallbackHandler();
        metadata.setCallbackHandler(globalCallbackHandler);

        List<? extends BindingMethodInfo> methodInfos = param.getMethodInfos();
        for (BindingMethodInfo info : methodInfos) {
            // A plain MethodSpecial is used unless the hook supplies one.
            MethodSpecial special = new MethodSpecial();

            if (null != bindingMethodHook) {
                special = bindingMethodHook.createMethodSpecial(info);
            }

            special.setTimeout(info.getTimeout());
            special.setName(info.getName());

            // The match ignores case, and the stored type is normalised to "sync". Any other type,
            // including null, takes the async branch, where the sync special is built but only
            // passed to the hook.
            if ("sync".equalsIgnoreCase(info.getType())) {
                special.setType("sync");
                metadata.addMethodSpecial(special);
            } else {
                AsyncMethodSpecial asyncMethodSpecial = new AsyncMethodSpecial();

                if (null != bindingMethodHook) {
                    asyncMethodSpecial = bindingMethodHook.createAsyncMethodSpecial(info);
                }

                //取方法的引用
                Method method = getMethod(metadata.getIfClazz(), info.getName());
                asyncMethodSpecial.setMethod(method);
                asyncMethodSpecial.setName(info.getName());
                // The async type is stored exactly as given.
                asyncMethodSpecial.setType(info.getType());
                asyncMethodSpecial.setTimeout(info.getTimeout());
                asyncMethodSpecial.setCallbackHandler(info.getCallbackHandler());

                metadata.addMethodSpecial(asyncMethodSpecial);

                if (null != bindingMethodHook) {
                    bindingMethodHook.postProcessMethodInfo(asyncMethodSpecial, special, info, true);
                }
            }

        }

        // Falls back to hessian2 when no serialize type is set.
        String serializeType = param.getSerializeType() != null ? param.getSerializeType() : "hessian2";
        metadata.addProperty("_SERIALIZETYPE", serializeType);
        // Only positive values are written, so a timeout of 0 or less leaves "_TIMEOUT" unset.
        if (param.getClientTimeout() > 0) {
            metadata.addProperty("_TIMEOUT", param.getClientTimeout() + "");
        }

        if (param.getClientConnectionNum() > 0) {
            metadata.addProperty("_CONNECTIONNUM", param.getClientConnectionNum() + "");
        }
        if (param.getClientConnectionTimeout() > 0) {
            metadata.addProperty("_CONNECTTIMEOUT", param.getClientConnectionTimeout() + "");
        }

        // Unlike the settings above, zero is written here. For example, an idle timeout of 0
        // yields "_IDLETIMEOUT"="0", while -1 leaves the property out.
        if (param.getClientIdleTimeout() >= 0) {
            metadata.addProperty("_IDLETIMEOUT", Long.toString(param.getClientIdleTimeout()));
        }
        if (param.getClientReadIdleTimeout() >= 0) {
            metadata.addProperty("_MAXREADIDLETIME", Long.toString(param.getClientReadIdleTimeout()));
        }

        metadata.setType(param.getType());

        // The value is clamped to the configured maximum with a warning. With a maximum of M, both
        // -1 and M+1 become M, while M itself is kept.
        if (param.getAddressWaitTime() < 0 || param.getAddressWaitTime() > ConfigUtil.getMaxAddressWaitTime()) {
            metadata.setAddressWaitTime(ConfigUtil.getMaxAddressWaitTime());
            LOGGER.w(metadata.getAppName(), "01101",
                new Object[] { metadata.getInterfaceName(), ConfigUtil.getMaxAddressWaitTime() });
        } else {
            metadata.setAddressWaitTime(param.getAddressWaitTime());
        }

        if (!Strings.isNullOrEmpty(param.getTestUrl())) {
            metadata.setTestUrl(param.getTestUrl());
        }
        if (!Strings.isNullOrEmpty(param.getTargetUrl())) {
            metadata.setTargetUrl(param.getTargetUrl());
        }

        if (!Strings.isNullOrEmpty(param.getGenericInterface())) {
            metadata.setGenericInterface(param.getGenericInterface());
        }

        if (param.getServiceListener() != null) {
            // The param's listener must implement ServiceListener, or this cast throws
            // ClassCastException.
            ServiceListener serviceListener = (ServiceListener) param.getServiceListener();
            metadata.setServiceListener(serviceListener);
        }

        if (!Strings.isNullOrEmpty(param.getLoadBalanceName())) {
            metadata.setLoadBalanceName(param.getLoadBalanceName());
        }

        if (rpcBinding.getRpcRegistries() != null) {
            metadata.setRpcRegistries(rpcBinding.getRpcRegistries());
        }

        //chain
        SofaFilterConfig filterConfig = rpcBinding.getSofaFilterConfig();
        // An empty config is used when none is set, so a filter chain is always built and set.
        if (filterConfig == null) {
            filterConfig = new SofaFilterConfig();
        }
        RpcFilterChain rpcFilterChain = RpcFilterChainBuild.buildRpcReferenceChain(filterConfig);
        metadata.setRpcFilterChain(rpcFilterChain);

    }

    /**
     * 创建公共的元数据信息（provider侧和consumer侧）
     */
    public ServiceMetadata createCommonMetadata(Contract contract, SofaRuntimeContext sofaRuntimeContext) {
        // Whatever the hook returns still has its interface, app, uniqueId and the two properties
        // below overwritten.
        ServiceMetadata metadata = new ServiceMetadata();

        if (null != bindingAdapterHook) {
            metadata = bindingAdapterHook.createMetadata(contract, sofaRuntimeContext);
        }

        Class interfaceType = contract.getInterfaceType();
        metadata.setInterfaceName(interfaceType.getName());
        metadata.setIfClazz(interfaceType);

        String appName = sofaRuntimeContext.getAppName();
        metadata.setAppName(appName);
        metadata.setAppClassLoader(sofaRuntimeContext.getAppClassLoader());

        String uniqueId = contract.getUniqueId();
        // uniqueId is set only when it is non-empty, so a blank id leaves the metadata's own value
        // in place.
        if (!Strings.isNullOrEmpty(uniqueId)) {
            metadata.setUniqueId(uniqueId);
        }

        metadata.addProperty("sofa_version", "4.0.0");

        //将接口模式增加到metadata中
        metadata.addProperty("sofa.service.interface.mode", contract.getInterfaceMode().name());
        return metadata;

    }

    /**
     * 为binding创建ServiceMetadata
     */
    protected abstract ServiceMetadata createServiceMetadata(Object contract, T binding,
                                                             SofaRuntimeContext sofaRuntimeContext, Object target);


    /**
     * 通过反射取方法的引用
     *
     * @param ifClazz         接口类
     * @param asyncMethodName 方法名
     * @return 名称匹配（忽略大小写）的第一个方法，找不到时为null
     */
    protected Method getMethod(Class<?> ifClazz, String asyncMethodName) {
        Method asyncFunc = null;
        // getMethods includes inherited public methods. The match ignores case, and the first hit
        // in the array wins, so among overloads the pick depends on reflection order.
        Method[] allFunc = ifClazz.getMethods();
        for (int idx = 0; idx < allFunc.length && asyncFunc == null; idx++) {
            if (allFunc[idx].getName().equalsIgnoreCase(asyncMethodName)) {
                asyncFunc = allFunc[idx];
                break;
            }
        }
        return asyncFunc;
    }


    /**
     * 根据服务名获取metadata
     *
     * @param uniqueName 服务名
     * @return 对应的metadata，不存在时为null
     */
    public ServiceMetadata getServiceMetadata(String uniqueName) {
        // Unchecked cast; this relies on the provider server storing a map keyed by unique name
        // under "_metadatas".
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService.get(
            NIOProviderServer.COMPONENT_NAME, "_metadatas");
        if (metadatas == null) {
            return null;
        }
        return metadatas.get(uniqueName);
    }

    /**
     * 获取服务的唯一名称：接口名:版本号[:uniqueId]
     */
    protected String getUniqueName(Contract contract) {
        // The version defaults to 1.0 and the uniqueId suffix is left out when it is empty. For
        // example, interface com.foo.Bar with no version and uniqueId "a" gives
        // "com.foo.Bar:1.0:a", while version "2.0" with no uniqueId gives "com.foo.Bar:2.0".
        String uniqueId = "";
        String version = ":1.0";
        if (!Strings.isNullOrEmpty(contract.getUniqueId())) {
            uniqueId = ":" + contract.getUniqueId();
        }

        if (!Strings.isNullOrEmpty(contract.getProperty("version"))) {
            version = ":" + contract.getProperty("version");
        }
        return new StringBuffer(contract.getInterfaceType().getName()).append(version).append(uniqueId).toString();
    }


}
