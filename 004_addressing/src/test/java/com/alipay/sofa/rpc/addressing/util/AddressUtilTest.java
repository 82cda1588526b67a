package com.alipay.sofa.rpc.addressing.util;

import com.alipay.sofa.rpc.core.address.AddressInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AddressUtilTest {

    @Test
    public void parsesHostPortParamsAndScheme() {
        AddressInfo plain = AddressUtil.parseUrl2AddressInfo("127.0.0.1:12200?_WEIGHT=30&app_name=demo");
        assertEquals("127.0.0.1", plain.getUrl());
        assertEquals(30, plain.getWeight());
        assertEquals("127.0.0.1:12200?_WEIGHT=30&app_name=demo", plain.toString());

        AddressInfo scheme = AddressUtil.parseUrl2AddressInfo("http://127.0.0.1:8080?a=1");
        assertEquals("127.0.0.1", scheme.getUrl());
        assertEquals("http://127.0.0.1:8080?a=1", scheme.toString());

        // a host whose name starts with "http" has no scheme
        AddressInfo httpHost = AddressUtil.parseUrl2AddressInfo("httpsvc-1:12200");
        assertEquals("httpsvc-1", httpHost.getUrl());
        assertEquals("httpsvc-1:12200", httpHost.toString());

        // a colon in the params does not move the port
        AddressInfo colonParam = AddressUtil.parseUrl2AddressInfo("127.0.0.1:12200?k=a:b");
        assertEquals("127.0.0.1", colonParam.getUrl());
        assertEquals("127.0.0.1:12200?k=a:b", colonParam.toString());
    }
}
