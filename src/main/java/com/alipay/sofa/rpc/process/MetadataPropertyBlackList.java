package com.alipay.sofa.rpc.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Don't forget to add prop to this list if there are some potential corrupted case
 */
public class MetadataPropertyBlackList {

    /**
     * Keys removed from a provider's service properties in registerProvider, after every protocol
     * has registered it and before SofaRuntimeAdapter registration.
     */
    public static final List<String> blackList = new ArrayList<String>();

    static {
        blackList.add("overrideTypesList");
        blackList.add("writeXsiType");
        blackList.add("target");
        blackList.add("sofa.service.interface.mode");
        blackList.add("sofa_version");
    }
}
