/*
 * Holds one address as mutable fields filled through setters, with equality and hashing both
 * derived from the string that toString builds. The url field behind getUrl and getIp is kept
 * apart from the protocolUrl, portAndContextUrl and params pieces that toString joins, so it takes
 * no part in equality. Warm-up values, host machine and service unique name are stored for other
 * code to use.
 */
package com.alipay.sofa.rpc.core.address;

import com.google.common.base.Strings;

/**
 * One provider address as parsed from a registry or test URL: [scheme://]host:port[?params]. Its
 * string form is the URL used to connect, and two addresses with the same URL are equal.
 */
public class AddressInfo {
    private String url;
    private String protocolUrl;
    private String portAndContextUrl;
    private String params;
    private String serviceUniqueName;
    /**
     * Stays 100 until setWeight is called.
     */
    private int weight = 100;
    private int warmUpWeight;
    private long warmUpEndTime;
    private boolean warmingUp;
    private String hostMachine;

    /**
     * Reads and writes the same field as getUrl and setUrl.
     */
    @Deprecated
    public String getIp() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    @Deprecated
    public void setIp(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public String getPortAndContextUrl() {
        return portAndContextUrl;
    }

    public void setPortAndContextUrl(String portAndContextUrl) {
        this.portAndContextUrl = portAndContextUrl;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setServiceUniqueName(String serviceUniqueName) {
        this.serviceUniqueName = serviceUniqueName;
    }

    /**
     * The _WEIGHT param, 100 when the address has none.
     */
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setWarmUpWeight(int warmUpWeight) {
        this.warmUpWeight = warmUpWeight;
    }

    public void setWarmUpEndTime(long warmUpEndTime) {
        this.warmUpEndTime = warmUpEndTime;
    }

    public void setWarmingUp(boolean warmingUp) {
        this.warmingUp = warmingUp;
    }

    public String getHostMachine() {
        return hostMachine;
    }

    public void setHostMachine(String hostMachine) {
        this.hostMachine = hostMachine;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the joined strings, so any two instances with equal protocolUrl,
        // port-and-context and params are equal whatever their url or weight; changing those
        // pieces after storing the object in a hash set or map moves its hash.
        return obj instanceof AddressInfo && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Example: protocolUrl "a", portAndContextUrl "12200", params "x=1" gives "a:12200?x=1";
        // with both of the latter null or empty it is just "a", and a null protocolUrl becomes the
        // text "null".
        return protocolUrl
            + (Strings.isNullOrEmpty(portAndContextUrl) ? "" : ":" + portAndContextUrl)
            + (Strings.isNullOrEmpty(params) ? "" : "?" + params);
    }
}
