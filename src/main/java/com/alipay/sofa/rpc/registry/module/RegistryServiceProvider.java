/*
 * Picks the RegistryService to hand out each time the provider is asked: the local file registry
 * singleton in local registry mode, otherwise the ConfregRegistryService singleton. Before
 * returning the latter, it looks up optional registry hooks and a component publish service in the
 * global injector. It sets them on that singleton only when they are bound.
 */
package com.alipay.sofa.rpc.registry.module;

import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.RouteUtil;
import com.alipay.sofa.rpc.registry.ComponentPublishService;
import com.alipay.sofa.rpc.registry.ConfregRegistryService;
import com.alipay.sofa.rpc.registry.LocalFileRegistryService;
import com.alipay.sofa.rpc.registry.RegistryServiceHook;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.Set;

/**
 * Provides the RegistryService.
 *
 */
public class RegistryServiceProvider implements Provider<RegistryService> {

    @Override
    public RegistryService get() {

        String appName = "";

        RegistryService registryService;
        // 本地注册中心模式
        if (RouteUtil.isLocalRegistryMode(appName)) {
            registryService = LocalFileRegistryService.getInstance();
        } else {
            ConfregRegistryService confregRegistryService = ConfregRegistryService.getInstance();

            Injector injector = GuiceSingleton.getGuice();

            TypeLiteral<Set<RegistryServiceHook>> hooksType = new TypeLiteral<Set<RegistryServiceHook>>() {
            };

            // getExistingBinding returns null when nothing was bound, so the hook set is requested
            // from the injector only when some module contributed it.
            if (injector.getExistingBinding(Key.get(hooksType)) != null) {
                Set<RegistryServiceHook> registryServiceHooks = injector
                        .getInstance(Key.get(hooksType));
                if (registryServiceHooks != null) {
                    confregRegistryService.setRegistryServiceHooks(registryServiceHooks);
                }
            }

            // The same guard applies to the component publish service; without a binding, nothing
            // is set on the ConfregRegistryService.
            if (injector.getExistingBinding(Key.get(ComponentPublishService.class)) != null) {
                ComponentPublishService componentPublishService = injector
                        .getInstance(ComponentPublishService.class);
                if (componentPublishService != null) {
                    confregRegistryService.setComponentPublishService(componentPublishService);
                }
            }

            registryService = confregRegistryService;
        }

        return registryService;
    }
}
