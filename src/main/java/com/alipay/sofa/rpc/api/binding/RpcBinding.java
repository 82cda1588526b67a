package com.alipay.sofa.rpc.api.binding;

import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.alipay.sofa.runtime.spi.binding.Binding;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * A binding of a service or reference to an RPC protocol: its parameter, the application and
 * bean it belongs to, its filters and registries.
 */
public abstract class RpcBinding implements Binding {

    protected ApplicationContext applicationContext;

    private RpcBindingParam      param;

    private String               appName;

    private String               beanId;

    private SofaFilterConfig     sofaFilterConfig;

    private List<RpcRegistry>    rpcRegistries;

    public RpcBindingParam getParam() {
        return param;
    }

    public void setParam(RpcBindingParam param) {
        this.param = param;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * The binding type and the bean, e.g. tr:helloService.
     */
    @Override
    public String getName() {
        return getBindingType().getType() + ":" + beanId;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public SofaFilterConfig getSofaFilterConfig() {
        return sofaFilterConfig;
    }

    public void setSofaFilterConfig(SofaFilterConfig sofaFilterConfig) {
        this.sofaFilterConfig = sofaFilterConfig;
    }

    /**
     * The registries set on the binding, else the configured ones, else the default ones (the
     * config registry).
     */
    public List<RpcRegistry> getRpcRegistries() {
        if (rpcRegistries != null) {
            return rpcRegistries;
        }
        RpcRegistryCacheService cache = GuiceSingleton.getGuice().getInstance(RpcRegistryCacheService.class);
        return cache.isConfigedRpcRegistry() ? cache.getConfigedRpcRegistries() : cache.getDefaultRpcRegistries();
    }

    public void setRpcRegistries(List<RpcRegistry> rpcRegistries) {
        this.rpcRegistries = rpcRegistries;
    }
}
