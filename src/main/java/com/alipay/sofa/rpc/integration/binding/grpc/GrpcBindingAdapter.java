/*
 * Adapts a gRPC binding to the RPC process service. inBinding builds reference metadata with a
 * GRPC importer and asks the process service to consume it. The pre and post un-export callbacks
 * rebuild service metadata with a GRPC exporter and pass it to preUnProvide or postUnProvide. Both
 * metadata builders start from the contract's common metadata and end by letting an optional
 * adapter hook post-process it, flagged true for references and false for services. Failures from
 * the process service are rethrown as ServiceRuntimeException carrying a log code.
 */
package com.alipay.sofa.rpc.integration.binding.grpc;

import com.alipay.sofa.rpc.api.binding.grpc.GrpcBinding;
import com.alipay.sofa.rpc.api.binding.grpc.GrpcBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.grpc.GrpcBindingParam;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.filter.RpcFilterChain;
import com.alipay.sofa.rpc.core.filter.RpcFilterChainBuild;
import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.integration.binding.RpcBindingAdapter;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.inject.Inject;

import java.util.List;
import java.util.Properties;

/**
 * SOFABoot Binding adapter
 *
 */
public class GrpcBindingAdapter extends RpcBindingAdapter<GrpcBinding> {

    /**
     * Protocol key under which reference metadata gets its importer and service metadata gets its
     * exporter.
     */
    public static final String GRPC_PROTOCOL_TYPE = "GRPC";

    @Override
    public void preUnoutBinding(Object contract, GrpcBinding binding, Object target, SofaRuntimeContext sofaRuntimeContext) {
        // Service metadata is rebuilt from the binding on every call, including method specials
        // and a new filter chain, rather than read from the map that inBinding fills.
        ServiceMetadata metadata = createServiceMetadata(contract, binding, sofaRuntimeContext, target);

        try {
            // Any exception here, including one from the dynamic-module lookup, is wrapped with
            // code 02105; the post phase uses 02106, so the two phases can be told apart in logs.
            boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
            getProcessService().preUnProvide(metadata, isDynamicModule);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02105"), e);
        }

    }

    @Override
    public void postUnoutBinding(Object contract, GrpcBinding binding, Object target, SofaRuntimeContext sofaRuntimeContext) {
        ServiceMetadata metadata = createServiceMetadata(contract, binding, sofaRuntimeContext, target);

        try {
            boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
            getProcessService().postUnProvide(metadata, isDynamicModule);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02106"), e);
        }

    }

    @Override
    public Object inBinding(Object contract, GrpcBinding binding, SofaRuntimeContext sofaRuntimeContext) {
        // A judgment hook returning false vetoes the reference: null is returned and nothing is
        // stored in the map or consumed.
        if (null != bindingAdapterJudgmentHook) {
            if (!bindingAdapterJudgmentHook.inBindingJudgment(contract, binding, sofaRuntimeContext)) {
                // The hook determination is false, return directly
                return null;
            }
        }
        ServiceMetadata metadata = createReferenceMetadata(contract, binding, sofaRuntimeContext);
        // The metadata is stored under the binding before consume runs, so it stays in the map
        // even when consume throws.
        bindingServiceMetadataMap.put(binding, metadata);

        // The binding receives the same latch object the metadata exposes for address waiting, and
        // gets it before consume is called.
        try {
            // Wait Condition
            binding.setCountDownLatch(metadata.getAddressWaitCountDownLatch());

            return super.getProcessService().consume(metadata);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02103"), e);
        }

    }

    public BindingType getBindingType() {
        return GrpcBinding.GRPC_BINDING_TYPE;
    }

    public Class<GrpcBinding> getBindingClass() {
        return GrpcBinding.class;
    }

    /**
     * The hook runs last with isRef true, after the GRPC importer is added, so it sees the
     * finished reference metadata and may change it.
     */
    protected ServiceMetadata createReferenceMetadata(Object contract, GrpcBinding binding, SofaRuntimeContext sofaRuntimeContext) {
        ServiceMetadata metadata = createCommonMetadata((Contract) contract, sofaRuntimeContext);
        processCommonMetadata(metadata, binding);

        // importer
        metadata.addImporter(GRPC_PROTOCOL_TYPE, new Properties());

        if (null != bindingAdapterHook) {
            bindingAdapterHook.postProcess(metadata, binding, sofaRuntimeContext, true);
        }

        return metadata;
    }

    @Override
    protected ServiceMetadata createServiceMetadata(Object contract, GrpcBinding binding, SofaRuntimeContext runtimeContext, Object target) {
        ServiceMetadata metadata = createCommonMetadata((Contract) contract, runtimeContext);

        GrpcBindingParam param = binding.getParam();

        // method special config
        List<GrpcBindingMethodInfo> methodInfos = param.getMethodInfos();

        // For each method, a method hook, if present, supplies the special instead of the default
        // one, but the name and timeout from the info always overwrite what it set. The hook must
        // not return null, because setName is called on the result. The same object is then passed
        // as both arguments of postProcessMethodInfo, with isRef false.
        for (GrpcBindingMethodInfo info : methodInfos) {
            AsyncMethodSpecial asyncMethodSpecial = new AsyncMethodSpecial();
            // hook create.
            if (null != bindingMethodHook) {
                asyncMethodSpecial = ((BindingMethodHook<AsyncMethodSpecial, AsyncMethodSpecial, GrpcBindingMethodInfo>) bindingMethodHook)
                        .createAsyncMethodSpecial(info);
            }

            asyncMethodSpecial.setName(info.getName());

            asyncMethodSpecial.setTimeout(info.getTimeout());

            metadata.addMethodSpecial(asyncMethodSpecial);

            // hook to add more method info
            if (null != bindingMethodHook) {
                ((BindingMethodHook<AsyncMethodSpecial, AsyncMethodSpecial, GrpcBindingMethodInfo>) bindingMethodHook)
                        .postProcessMethodInfo(asyncMethodSpecial, asyncMethodSpecial, info, false);
            }
        }

        // config
        String serializeType = param.getSerializeType() != null ? param.getSerializeType() : "hessian2";
        // A null serialize type falls back to hessian2.
        metadata.addProperty("_SERIALIZETYPE", serializeType);

        // The client timeout is always written as a decimal string; for example 3000 becomes
        // "3000".
        metadata.addProperty("_TIMEOUT", "" + param.getClientTimeout());

        // Idle timeouts are written only when zero or positive; a negative value such as -1 leaves
        // the property absent.
        if (param.getClientIdleTimeout() >= 0) {
            metadata.addProperty("_IDLETIMEOUT", "" + param.getClientIdleTimeout());
        }
        if (param.getClientReadIdleTimeout() >= 0) {
            metadata.addProperty("_MAXREADIDLETIME", "" + param.getClientReadIdleTimeout());
        }

        // service instance
        metadata.setTarget(target);

        // exporter
        metadata.addExporter(GRPC_PROTOCOL_TYPE, new Properties());

        // The adapter hook runs after the properties, target and exporter are in place, but before
        // the filter chain and registries, which are applied afterwards.
        if (null != bindingAdapterHook) {
            bindingAdapterHook.postProcess(metadata, binding, runtimeContext, false);
        }

        SofaFilterConfig filterConfig = binding.getSofaFilterConfig();
        // A missing filter config becomes a default one, so a service chain is always built.
        filterConfig = filterConfig == null ? new SofaFilterConfig() : filterConfig;
        RpcFilterChain rpcFilterChain = RpcFilterChainBuild.buildRpcServiceChain(filterConfig);

        metadata.setRpcFilterChain(rpcFilterChain);

        // Registries are copied only when the binding has some; otherwise the metadata keeps what
        // createCommonMetadata gave it.
        if (binding.getRpcRegistries() != null) {
            metadata.setRpcRegistries(binding.getRpcRegistries());
        }

        return metadata;
    }

    /**
     * Optional injection: when no hook is bound, the setter is never called, and the null checks
     * before each postProcess call cover that case.
     */
    @Inject(optional = true)
    public void setBindingAdapterHook(BindingAdapterHook<GrpcBinding, ServiceMetadata> bindingAdapterHook) {
        this.bindingAdapterHook = bindingAdapterHook;
    }
}
