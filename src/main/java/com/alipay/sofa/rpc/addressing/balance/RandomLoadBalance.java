/*
 * Picks one address from a candidate list at random, weighted by each address's weight, and keeps
 * only candidates that pass a connection check. doSelect draws with randomByWeight, then asks the
 * connection holder registered for the client protocol to check the address or set up its
 * connection. If the check fails, doSelect removes the address from the caller's list and draws
 * again. It returns null once every candidate has failed. getWeight prefers an app-specific
 * regulation weight when regulation is in effect for the calling app, and clamps negative weights
 * to 0.
 */
package com.alipay.sofa.rpc.addressing.balance;

import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.address.RegulationAddressAppWeight;
import com.alipay.sofa.rpc.core.balance.AbstractLoadBalance;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.fault.FaultToleranceConfigManager;
import com.alipay.sofa.rpc.remoting.spi.ConnectionHolder;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * random
 *
 * <p>
 *      1.Random选出服务节点，如果节点建立连接失败（此处只检查是否建立连接），则将这个节点从候选列表中删除；
 *      2.如果候选列表都建立连接失败的话，则返回null。
 * </p>
 *
 */
public class RandomLoadBalance extends AbstractLoadBalance {

    public static final String  RANDOM_LOAD_BALANCE_NAME = "random";

    @Inject
    Map<String, ConnectionHolder>                      connectionHolderMap;

    private final Random                random           = new Random();

    protected AddressInfo doSelect(ServiceMetadata metadata, List<AddressInfo> addresses) {
        // When no holder is registered for the protocol, the first address drawn is returned
        // without any connection check.
        ConnectionHolder holder = connectionHolderMap.get(metadata.getClientProtocol());

        AddressInfo address = null;
        do {
            address = randomByWeight(addresses, metadata.getAppName());
            // 只检查建立连接
            if (holder == null || holder.checkAndInitIfAbsent(metadata, address.toString())) {
                return address;
            } else {
                // This removes the address from the list the caller passed in, so the caller sees
                // the shortened list afterwards. The list must not be empty on entry, because
                // randomByWeight would then call random.nextInt(0), which throws
                // IllegalArgumentException.
                addresses.remove(address);
                address = null;
            }
        } while (!addresses.isEmpty());

        return address;
    }

    protected AddressInfo randomByWeight(List<AddressInfo> addresses, String appName) {
        // 总权重
        int size = addresses.size();
        AddressInfo address = null;
        int totalWeight = 0;
        boolean sameWeight = true;
        for (int i = 0; i < size; i++) {
            int weight = getWeight(addresses.get(i), appName);
            totalWeight += weight;
            // sameWeight stays true only when every address's weight equals the weight of the
            // address before it.
            if (sameWeight && i > 0 && weight != getWeight(addresses.get(i - 1), appName)) {
                sameWeight = false;
            }
        }
        // Example: weights 2, 3, 5 give a total of 10, and offset is drawn from 0 to 9. With
        // offset 7, subtracting gives 7-2=5, then 5-3=2, then 2-5=-3, so the third address is
        // picked. Offsets 0-1 pick the first address, 2-4 the second, and 5-9 the third.
        if (totalWeight > 0 && !sameWeight) {
            int offset = random.nextInt(totalWeight);
            for (int i = 0; i < size; i++) {
                offset -= getWeight(addresses.get(i), appName);
                if (offset < 0) {
                    address = addresses.get(i);
                    return address;
                }
            }
        } else {
            // When all weights are equal or the total is 0, each address has the same chance of
            // being picked.
            address = addresses.get(random.nextInt(size));
        }
        return address;
    }

    protected int getWeight(AddressInfo address, String appName) {
        Integer weight = null;
        // An app-specific weight is used only when an app name is given and regulation is
        // effective for that app. If no app weight is found, the address's own weight is used.
        if (appName != null && FaultToleranceConfigManager.isRegulationEffective(appName)) {
            weight = RegulationAddressAppWeight.getAppWeight(address, appName);
            weight = weight == null ? address.getWeight() : weight;
        } else {
            weight = address.getWeight();
        }
        return weight < 0 ? 0 : weight;
    }
}
