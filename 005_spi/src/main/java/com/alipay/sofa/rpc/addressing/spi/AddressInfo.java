package com.alipay.sofa.rpc.addressing.spi;

import com.google.common.base.Strings;

public class AddressInfo {
    private String url;
    private String protocolUrl;
    private String portAndContextUrl;
    private String params;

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

    @Override
    public String toString() {
        return protocolUrl
            + (Strings.isNullOrEmpty(portAndContextUrl) ? "" : ":" + portAndContextUrl)
            + (Strings.isNullOrEmpty(params) ? "" : "?" + params);
    }
}
