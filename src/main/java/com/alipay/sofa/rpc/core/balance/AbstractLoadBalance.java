package com.alipay.sofa.rpc.core.balance;

import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.List;

/**
 * Answers null for no addresses, so that subclasses pick from a list that has one at least.
 */
public abstract class AbstractLoadBalance implements LoadBalance {

    @Override
    public AddressInfo select(ServiceMetadata metadata, List<AddressInfo> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return doSelect(metadata, addresses);
    }

    protected abstract AddressInfo doSelect(ServiceMetadata metadata, List<AddressInfo> addresses);
}
