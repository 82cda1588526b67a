/*
 * Builds a route phase with order 4000 and a select phase with order 1000. Each injected handler
 * goes into the chain of the phase whose name matches its getPhase(). Handlers can arrive through
 * a required Set setter and an optional List setter. Only the List setter gives
 * AddressServiceAware handlers the address service. After each batch of handlers, the phases are
 * sorted with HandlerComparator, and doPhases runs them in that sorted order.
 */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressServiceAware;
import com.alipay.sofa.rpc.addressing.spi.handler.HandlerComparator;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.log.LogCodes;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 默认地址处理阶段链表。SOFARPC定义路由和选择阶段，此处有可能会提供其他阶段
 *
 */
public class DefaultAddressPhaseChain implements IPhaseChain {

    /**
     * 地址阶段
     */
    private final List<AddressPhase>  phases       = new ArrayList<AddressPhase>();

    /**
     * 名称和阶段的对应表
     */
    private final Map<String, AddressPhase> name2phase = new HashMap<String, AddressPhase>();

    /**
     * 服务接口，提供给需要地址服务的处理器
     */
    @Inject
    private AddressService          addressService = null;

    /**
     * 默认链表构造
     */
    public DefaultAddressPhaseChain() {
        // 创建路由阶段
        AddressPhase routePhase =
                new AddressPhase(AddressPhase.ROUTE_PHASE, 4000);
        addAddressPhase(routePhase);

        // 创建选择阶段
        AddressPhase selectPhase =
                new AddressPhase(AddressPhase.SELECT_PHASE, 1000);
        addAddressPhase(selectPhase);
    }

    @Inject
    public void setAddressHandlers(Set<AddressHandler> addressHandlers) {
        // A null set is rejected with log code 04204. A handler whose phase name matches no phase
        // gets a null phase, which throws on getChain().
        if (addressHandlers == null) {
            throw new RuntimeException(LogCodes.getLog(
                    "04204"));
        } else {
            for (AddressHandler handler : addressHandlers) {
                // 根据处理器所属阶段加入对应的链
                String phaseName = handler.getPhase();
                AddressPhase phase = name2phase.get(phaseName);
                // A handler whose name is already in that phase's chain, for example one injected
                // through both setters, throws inside addHandler.
                phase.getChain().addHandler(handler);

            }
            Collections.sort(phases, new HandlerComparator());
        }
    }

    @Inject(optional = true)
    public void setAddressHandlers(List<AddressHandler> addressHandlers) {
        if (addressHandlers != null) {
            for (AddressHandler handler : addressHandlers) {

                // Guice injects fields before it calls injected methods, so addressService is
                // already set when this runs.
                if (handler instanceof AddressServiceAware) {
                    ((AddressServiceAware) handler).setAddressService(addressService);
                }
                // 根据处理器所属阶段加入对应的链

                String phaseName = handler.getPhase();
                AddressPhase phase = name2phase.get(phaseName);
                phase.getChain().addHandler(handler);
            }
            Collections.sort(phases, new HandlerComparator());
        }
    }

    public void
    doPhases(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        for (AddressPhase phase : phases) {
            // 每个阶段开始前重置处理状态
            context.setDisposed(false);
            phase.doPhase(metadata, context, args);
        }
    }

    private void addAddressPhase(AddressPhase phase) {
        // Phase names must be unique. A duplicate throws with log code 04205.
        if (hasPhase(phase.getName())) {
            throw new RuntimeException(LogCodes.getLog(
                    "04205",
                    phase.getName()));
        } else {
            phases.add(phase);
            name2phase.put(phase.getName(), phase);
        }
    }

    private boolean hasPhase(String name) {
        return name2phase.keySet().contains(name);
    }

    public boolean isEmpty() {
        return phases.isEmpty();
    }

}
