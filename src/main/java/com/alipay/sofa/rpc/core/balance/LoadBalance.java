package com.alipay.sofa.rpc.core.balance;

import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.List;

/**
 * Picks the address one call goes to, out of the addresses routing left.
 */
public interface LoadBalance {

    /**
     * @return the address picked, or null when there is none to pick
     */
    AddressInfo select(ServiceMetadata metadata, List<AddressInfo> addresses);
}
