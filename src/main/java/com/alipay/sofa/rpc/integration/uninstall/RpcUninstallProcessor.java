/*
 * When a module is uninstalled, its class loader is passed to each injected RemotingCacheCleaner
 * so it can clear cached remoting state; a null loader skips all cleaners.
 */
package com.alipay.sofa.rpc.integration.uninstall;

import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;
import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Set;

@Singleton
public class RpcUninstallProcessor implements ModuleUninstallProcessor {

    @Inject
    private Set<RemotingCacheCleaner> remotingCacheCleanerHashSet = new HashSet<RemotingCacheCleaner>();

    @Override
    public void uninstall(String moduleUniqueName, Object classloader) {
        if (classloader != null) {
            for (RemotingCacheCleaner remotingCacheCleaner : remotingCacheCleanerHashSet) {
                remotingCacheCleaner.clearCache(classloader);
            }
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
