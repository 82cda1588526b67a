/*
 * Publishes a provider target built from a port and service metadata, parses it back into an
 * RpcUrl, and checks the address, the raw parameters, the per-method timeouts and the derived
 * serialize type and connect timeout. It then checks that formalize lets reference-side properties
 * override those values. The sys_ip system property supplies the host, so the after hook clears it
 * and later tests don't see it.
 */
package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A provider's published URL (RpcUrlUtil.getTarget) as a call reads it back (RpcUrl).
 */
public class RpcUrlTest {

    @After
    public void clear() {
        System.clearProperty("sys_ip");
    }

    @Test
    public void publishedUrlGivesItsAddressParametersAndMethodTimeouts() {
        System.setProperty("sys_ip", "127.0.0.1");
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.addProperty("_TIMEOUT", "3000");
        metadata.addProperty("_SERIALIZETYPE", "hessian");
        MethodSpecial special = new MethodSpecial();
        special.setName("sayHello");
        special.setTimeout(800);
        metadata.addMethodSpecial(special);

        RpcUrl url = RpcUrl.valueOf(RpcUrlUtil.getTarget(12200, metadata));

        assertEquals("127.0.0.1:12200", url.getPureUrl());
        assertEquals("3000", url.getParameter("_TIMEOUT"));
        assertEquals("sayHello 800", url.getMethodSpecials().get(0).getName() + " "
                                     + url.getMethodSpecials().get(0).getTimeout());
        // The serialize type is reported as a code: "hessian" gives 1 here, and "hessian2" gives 4
        // after formalize.
        assertEquals(1, url.getSerializeType());
        // No connect timeout was published, so this 1000 is the URL's own value; neither the 3000
        // service timeout nor the 800 method timeout feeds it.
        assertEquals(1000, url.getConnectTimeout());

        Properties reference = new Properties();
        reference.setProperty("_CONNECTTIMEOUT", "200");
        reference.setProperty("_SERIALIZETYPE", "hessian2");
        // The reference's properties win over the published ones, so the connect timeout becomes
        // 200 and the serialize code becomes 4.
        url.formalize(reference);
        assertEquals(200, url.getConnectTimeout());
        assertEquals(4, url.getSerializeType());
        assertEquals(RpcUrl.TR_PROTOCOL, url.getProtocol());
    }
}
