/*
 * Adapts a TR binding to the RPC process service under the DEFAULT protocol key. inBinding turns
 * named callbacks and the service listener into objects, builds reference metadata with an
 * importer and consumes it. The pre and post un-export callbacks build service metadata with an
 * exporter and hand it to preUnProvide or postUnProvide. Service metadata also carries the weight,
 * warm-up settings taken from the binding or from the application's transmit config, an optional
 * user thread pool and the application class loader. An optional adapter hook post-processes both
 * kinds of metadata, and failures are rethrown as ServiceRuntimeException with a log code.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.context.UserThreadPool;
import com.alipay.sofa.rpc.core.filter.RpcFilterChain;
import com.alipay.sofa.rpc.core.filter.RpcFilterChainBuild;
import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.core.transmit.TransmitConfigParser;
import com.alipay.sofa.rpc.integration.binding.RpcBindingAdapter;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.ApplicationContext;

/**
 * SOFABoot Binding adapter
 *
 */
public class TrBindingAdapter extends RpcBindingAdapter<TrBinding> {

    /**
     * Key for the importer on references and the exporter on services.
     */
    public static final String RPC_PROTOCOL_TYPE = "DEFAULT";

    @Override
    public void preUnoutBinding(Object contract, TrBinding binding, Object target, SofaRuntimeContext sofaRuntimeContext) {
        // The full service metadata, including filter chain, warm-up and thread pool, is rebuilt
        // on each call from the current binding state instead of being reused from an earlier
        // export.
        ServiceMetadata metadata = createServiceMetadata(contract, binding, sofaRuntimeContext, target);

        try {
            // Exceptions are wrapped with 02105 here and with 02106 in the post phase, so logs
            // show which phase failed.
            boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
            getProcessService().preUnProvide(metadata, isDynamicModule);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02105"), e);
        }

    }

    @Override
    public void postUnoutBinding(Object contract, TrBinding binding, Object target, SofaRuntimeContext sofaRuntimeContext) {
        ServiceMetadata metadata = createServiceMetadata(contract, binding, sofaRuntimeContext, target);

        try {
            boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
            getProcessService().postUnProvide(metadata, isDynamicModule);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02106"), e);
        }

    }

    @Override
    public Object inBinding(Object contract, TrBinding binding, SofaRuntimeContext sofaRuntimeContext) {
        // When the judgment hook says false, the method returns null before any metadata is built
        // or recorded, so the binding is left unconsumed.
        if (null != bindingAdapterJudgmentHook) {
            if (!bindingAdapterJudgmentHook.inBindingJudgment(contract, binding, sofaRuntimeContext)) {
                // The hook determination is false, return directly
                return null;
            }
        }
        ServiceMetadata metadata = createReferenceMetadata(contract, binding, sofaRuntimeContext);
        // Recorded before consume, so the entry survives a failing consume.
        bindingServiceMetadataMap.put(binding, metadata);

        // The binding shares the metadata's address-wait latch and receives it before consume
        // starts.
        try {
            // Wait Condition
            binding.setCountDownLatch(metadata.getAddressWaitCountDownLatch());

            return super.getProcessService().consume(metadata);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02103"), e);
        }

    }

    public BindingType getBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    public Class<TrBinding> getBindingClass() {
        return TrBinding.class;
    }

    protected ServiceMetadata createReferenceMetadata(Object contract, TrBinding binding, SofaRuntimeContext sofaRuntimeContext) {
        ServiceMetadata metadata = createCommonMetadata((Contract) contract, sofaRuntimeContext);
        // Runs before processCommonMetadata, so any later step reading the param sees handler and
        // listener objects instead of bean or class names.
        resolveCallbacksAndListener(binding);
        processCommonMetadata(metadata, binding);

        // importer
        metadata.addImporter(RPC_PROTOCOL_TYPE, new Properties());

        // With isRef true the hook sees the reference metadata after the DEFAULT importer is
        // added.
        if (null != bindingAdapterHook) {
            bindingAdapterHook.postProcess(metadata, binding, sofaRuntimeContext, true);
        }

        return metadata;
    }

    @Override
    protected ServiceMetadata createServiceMetadata(Object contract, TrBinding binding, SofaRuntimeContext runtimeContext, Object target) {
        ServiceMetadata metadata = createCommonMetadata((Contract) contract, runtimeContext);

        TrBindingParam param = binding.getParam();

        // method special config
        List<TrBindingMethodInfo> methodInfos = param.getMethodInfos();

        // A method hook may supply each special, but the info's name and timeout always overwrite
        // it afterwards, and a null from the hook would fail at setName. postProcessMethodInfo
        // then gets the same special twice, with isRef false.
        for (TrBindingMethodInfo info : methodInfos) {
            AsyncMethodSpecial asyncMethodSpecial = new AsyncMethodSpecial();
            // hook create.
            if (null != bindingMethodHook) {
                asyncMethodSpecial = bindingMethodHook.createAsyncMethodSpecial(info);
            }

            asyncMethodSpecial.setName(info.getName());

            asyncMethodSpecial.setTimeout(info.getTimeout());

            metadata.addMethodSpecial(asyncMethodSpecial);

            // hook to add more method info
            if (null != bindingMethodHook) {
                bindingMethodHook.postProcessMethodInfo(asyncMethodSpecial, asyncMethodSpecial, info, false);
            }
        }

        // config
        // set serialize type
        String serializeType = param.getSerializeType() != null ? param.getSerializeType() : "hessian2";
        // hessian2 is used when the binding names no serialize type.
        metadata.addProperty("_SERIALIZETYPE", serializeType);

        // set time out
        metadata.addProperty("_TIMEOUT", "" + param.getClientTimeout());

        // set weight
        int weight = param.getWeight();
        // The weight is always written, for example 100 becomes "100", and it also scales the
        // warm-up weight taken from the transmit config below.
        metadata.addProperty("_WEIGHT", weight + "");

        // set warmup time and weight
        String transmitConfig = TransmitConfigParser.fetchTransmitConfig(metadata.getAppName());
        // Warm-up properties are written when an explicit warm-up time of zero or more is set, or
        // when the application has a non-blank transmit config. The explicit settings win.
        // Otherwise the config weight is a factor of the service weight: "0.1" with weight 100
        // gives 10.0, and "0.25" with weight 10 gives 2.5, truncated by the int cast to "2". The
        // fetched weight must parse as a double, or parseDouble throws.
        if (StringUtils.isNotBlank(transmitConfig) || param.getWarmUpTime() >= 0) {
            String warmUpWeight;
            String warmUpTime;
            if (param.getWarmUpTime() >= 0) {
                warmUpWeight = param.getWarmUpWeight() + "";
                warmUpTime = param.getWarmUpTime() + "";
            } else {
                Map<String, String> map = TransmitConfigParser.parseProxyConfig(transmitConfig);
                warmUpWeight = TransmitConfigParser.fetchWarmUpWeight(map);
                // compute the actual warm up weight
                double tmpWarmUpWeight = Double.parseDouble(warmUpWeight) * weight;
                warmUpWeight = (int) tmpWarmUpWeight + "";
                warmUpTime = TransmitConfigParser.fetchWarmUpTime(map);
            }
            metadata.addProperty("_WARMUPWEIGHT", warmUpWeight);
            metadata.addProperty("_WARMUPTIME", warmUpTime);
        }

        // Negative idle timeouts mean unset, so the property is omitted; zero and above are
        // written as strings.
        if (param.getClientIdleTimeout() >= 0) {
            metadata.addProperty("_IDLETIMEOUT", "" + param.getClientIdleTimeout());
        }
        if (param.getClientReadIdleTimeout() >= 0) {
            metadata.addProperty("_MAXREADIDLETIME", "" + param.getClientReadIdleTimeout());
        }

        // user thread pool
        if (param.getThreadPool() != null) {
            // The configured thread pool must be a UserThreadPool, or the cast throws
            // ClassCastException.
            metadata.setUserThreadPool((UserThreadPool) param.getThreadPool());
        }

        // service instance, and the class loader of its classes
        metadata.setTarget(target);
        // The application class loader travels with the target, so the metadata holds the loader
        // that goes with the service instance.
        metadata.setServiceClassLoader(runtimeContext.getAppClassLoader());

        // exporter
        metadata.addExporter(RPC_PROTOCOL_TYPE, new Properties());

        // The hook runs with isRef false after warm-up, the thread pool, the target and the
        // exporter are set, but before the filter chain and registries are applied.
        if (null != bindingAdapterHook) {
            bindingAdapterHook.postProcess(metadata, binding, runtimeContext, false);
        }

        SofaFilterConfig filterConfig = binding.getSofaFilterConfig();
        // A null filter config is replaced by a default instance, so a service chain is always
        // built.
        filterConfig = filterConfig == null ? new SofaFilterConfig() : filterConfig;
        RpcFilterChain rpcFilterChain = RpcFilterChainBuild.buildRpcServiceChain(filterConfig);

        metadata.setRpcFilterChain(rpcFilterChain);

        // Registries are set only when the binding provides them.
        if (binding.getRpcRegistries() != null) {
            metadata.setRpcRegistries(binding.getRpcRegistries());
        }

        return metadata;
    }

    /**
     * The XML names callbacks and the service listener by bean (callback-ref, serviceListener) or
     * by class (callback-class, serviceListener): they become the objects the metadata takes.
     */
    private void resolveCallbacksAndListener(TrBinding binding) {
        // Mutates the binding's param in place: only handlers still null are resolved, so objects
        // already present are kept. Once resolved, a repeat call skips them, and the listener, no
        // longer a String, is skipped too.
        TrBindingParam param = binding.getParam();
        if (param.getCallbackHandler() == null) {
            param.setCallbackHandler(resolve(binding, param.getCallbackRef(), param.getCallbackClass()));
        }
        for (TrBindingMethodInfo info : param.getMethodInfos()) {
            if (info.getCallbackHandler() == null) {
                info.setCallbackHandler(resolve(binding, info.getCallbackRef(), info.getCallbackClass()));
            }
        }
        if (param.getServiceListener() instanceof String) {
            String listener = (String) param.getServiceListener();
            // A String listener is looked up as a bean name when an application context exists and
            // contains that bean; otherwise it is treated as a class name and instantiated.
            param.setServiceListener(binding.getApplicationContext() != null
                                     && binding.getApplicationContext().containsBean(listener) ? resolve(binding,
                listener, null) : resolve(binding, null, listener));
        }
    }

    /**
     * Bean name wins over class name, and null is returned when both are null or empty. A class is
     * loaded and initialized through the context's class loader, or this adapter's loader when
     * there is no context, and needs a no-arg constructor. Any failure, including a bean name
     * given with no context, is wrapped with code 02103.
     */
    private Object resolve(TrBinding binding, String beanName, String className) {
        ApplicationContext context = binding.getApplicationContext();
        try {
            if (!Strings.isNullOrEmpty(beanName)) {
                return context.getBean(beanName);
            }
            if (!Strings.isNullOrEmpty(className)) {
                ClassLoader classLoader = context != null ? context.getClassLoader() : getClass().getClassLoader();
                return Class.forName(className, true, classLoader).newInstance();
            }
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02103"), e);
        }
        return null;
    }

    /**
     * Guice skips this setter when no hook is bound, and the null checks before each postProcess
     * call handle that.
     */
    @Inject(optional = true)
    public void setBindingAdapterHook(BindingAdapterHook<TrBinding, ServiceMetadata> bindingAdapterHook) {
        this.bindingAdapterHook = bindingAdapterHook;
    }
}
