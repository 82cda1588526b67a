package com.alipay.sofa.rpc.core.util;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This host's address as providers publish it and as routing compares it.
 */
public class NetworkAddressUtil {

    /** address the provider server binds; this host's address when unset */
    public static final String BIND_IP = "rpc_bind_ip";

    private static volatile String detectedIp;

    /**
     * The setting sys_ip, else the first IPv4 address of an interface that is up and not the
     * loopback, else 127.0.0.1.
     */
    public static String getLocalIP() {
        String ip = ConfigUtil.getPropertyConfig(AppConfiguration.SYS_IP, null);
        if (ip != null) {
            return ip;
        }
        if (detectedIp == null) {
            detectedIp = detect();
        }
        return detectedIp;
    }

    public static String getLocalBindIP() {
        return ConfigUtil.getPropertyConfig(BIND_IP, getLocalIP());
    }

    private static String detect() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface can be read: the loopback address below
        }
        return "127.0.0.1";
    }
}
