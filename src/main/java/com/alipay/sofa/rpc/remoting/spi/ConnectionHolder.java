package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * Keeps a remoting protocol's client connections, one per provider URL. The RPC injector maps
 * each protocol name to its holder.
 */
public interface ConnectionHolder {

    /**
     * Connects to the URL unless a connection is there already.
     *
     * @return whether a connection to the URL is open
     */
    boolean checkAndInitIfAbsent(ServiceMetadata metadata, String url);

    /**
     * Closes and forgets the connection to a URL that is no longer a provider.
     */
    void remove(ServiceMetadata metadata, String url);
}
