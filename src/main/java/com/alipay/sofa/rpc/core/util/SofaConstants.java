package com.alipay.sofa.rpc.core.util;

/**
 * Values of this process that the RPC parts share.
 */
public class SofaConstants {

    /**
     * The host machine this process runs on (system property host_machine). Addresses whose
     * _HOSTMACHINE param equals it are on the same machine.
     */
    public static final String HOST_MACHINE_VALUE   = System.getProperty("host_machine");

    /**
     * The instance id registrations carry (system property com.alipay.instanceid).
     */
    public static final String DSR_INSTANCE_ID_NAME = System.getProperty("com.alipay.instanceid");
}
