/*
 * Checks warm-up forwarding in RPCTransmitManager for one app. parse reads the during,
 * weightStarting and uniqueId settings, setAvailableProxyAddresses gives the candidate peers, and
 * setTimePoint marks the start of the warm-up. With only this host as a peer nothing is forwarded,
 * and with a second peer the request goes to that peer. Once 60000 ms have passed since the time
 * point, forwarding stops.
 */
package com.alipay.sofa.rpc.core.transmit;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Requests are forwarded to a warmed-up peer while the application warms up, never to this host.
 */
public class RPCTransmitManagerTest {

    @After
    public void clear() {
        // sys_ip names this host to the manager; it is cleared so it does not leak into other
        // tests.
        System.clearProperty("sys_ip");
    }

    @Test
    public void requestsGoToAnotherPeerOnlyDuringTheWarmUp() {
        System.setProperty("sys_ip", "10.0.0.1");
        // parse returns the uniqueId value from the settings string.
        assertEquals("zone", RPCTransmitManager.parse("app", "during=60000&weightStarting=0.2&uniqueId=zone"));
        RPCTransmitManager.setAvailableProxyAddresses("app", Arrays.asList("10.0.0.1"));
        RPCTransmitManager.setTimePoint("app", System.currentTimeMillis());
        // The only peer is this host's own ip, so there is nowhere to forward.
        assertFalse(RPCTransmitManager.judgeRequestProxyResult("app").isProxy());

        RPCTransmitManager.setAvailableProxyAddresses("app", Arrays.asList("10.0.0.1", "10.0.0.2"));
        ProxyResult result = RPCTransmitManager.judgeRequestProxyResult("app");
        assertTrue(result.isProxy());
        assertEquals("10.0.0.2", result.getProxyAddress());

        RPCTransmitManager.setTimePoint("app", System.currentTimeMillis() - 60000);
        assertFalse(RPCTransmitManager.judgeRequestProxyResult("app").isProxy());
    }
}
