/*
 * Round-trips SofaRequest and SofaResponse objects through the request and response serializers
 * for protocol bytes 1 and 4, and checks that the service name, method, arguments, request props
 * and app response survive. A second test puts an InvokeContext carrying the all-generic serialize
 * type on the current thread. With it, a GenericObject argument is written so that a plain read
 * yields a Payload, and a Payload response is read back as a GenericObject. The context is set or
 * cleared around each call because the serializers take it from the thread, and the after hook
 * clears it so it doesn't leak into other tests.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.hessian.generic.model.GenericObject;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.io.Serializable;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The TR codec of requests and responses, in hessian (1) and hessian2 (4), for plain and for
 * generic calls.
 */
public class TrCodecTest {

    private final SofaRequestSerialization  requests  = new SofaRequestSerialization();

    private final SofaResponseSerialization responses = new SofaResponseSerialization();

    @After
    public void clear() {
        InvokeContextUtil.setInvokeContext(null);
    }

    @Test
    public void requestAndResponseKeepTheirValuesInBothHessians() throws Exception {
        // Each loop pass builds fresh request and response objects, so the hessian run and the
        // hessian2 run can't affect each other.
        for (byte protocol : new byte[] { 1, 4 }) {
            SofaRequest request = request(new Payload("a", 1));
            // Request props travel with the method and arguments, so this trace value must come
            // back on the read request.
            request.addRequestProps("rpc_trace_context", "trace");
            RequestBase read = requests.deserialize(protocol, requests.serialize(protocol, request), 0);
            // The expected text joins the service name, the method, Arrays.toString of the
            // arguments and the trace prop, so both the Payload (through its toString) and the int
            // 7 must survive intact.
            assertEquals("svc:1.0 greet [Payload(a, 1), 7] trace", read.getTargetServiceUniqueName() + " "
                                                                 + read.getMethodName() + " "
                                                                 + java.util.Arrays.toString(read.getMethodArgs())
                                                                 + " "
                                                                 + ((SofaRequest) read).getRequestProp("rpc_trace_context"));

            SofaResponse response = new SofaResponse();
            response.setAppResponse(new Payload("b", 2));
            assertEquals("Payload(b, 2)", responses.deserialize(protocol,
                responses.serialize(protocol, response), 0).getAppResponse().toString());
        }
    }

    @Test
    public void genericCallsWriteAndReadGenericObjects() throws Exception {
        GenericObject argument = new GenericObject(Payload.class.getName());
        argument.putField("name", "c");
        argument.putField("count", 3);
        InvokeContext context = new InvokeContext();
        // With this code in the thread's context, serialization runs in generic mode; it stays set
        // for both the request write and the response write below.
        context.put("SerializeType", SerializeType.ALL_GENERIC_SERIALIZER.getCode());
        InvokeContextUtil.setInvokeContext(context);
        byte[] written = requests.serialize((byte) 4, request(argument));
        SofaResponse response = new SofaResponse();
        response.setAppResponse(new Payload("d", 4));
        byte[] answer = responses.serialize((byte) 4, response);

        // Cleared before reading, so the request is read as a plain call and the written
        // GenericObject comes back as a real Payload with name c and count 3.
        InvokeContextUtil.setInvokeContext(null);
        assertEquals("Payload(c, 3)", requests.deserialize((byte) 4, written, 0).getMethodArgs()[0].toString());
        // Set again so that the Payload response is read as a GenericObject, whose toString gives
        // the class name followed by both fields.
        InvokeContextUtil.setInvokeContext(context);
        GenericObject result = (GenericObject) responses.deserialize((byte) 4, answer, 0).getAppResponse();
        assertEquals(Payload.class.getName() + "{name=d, count=4}", result.toString());
    }

    /**
     * Builds the request both tests use: service svc:1.0, method greet, a Payload-typed first
     * argument and the int 7, with the signatures in the same order as the arguments.
     */
    private static SofaRequest request(Object argument) {
        SofaRequest request = new SofaRequest();
        request.setTargetServiceUniqueName("svc:1.0");
        request.setMethodName("greet");
        request.setMethodArgSigs(new String[] { Payload.class.getName(), "int" });
        request.setMethodArgs(new Object[] { argument, 7 });
        return request;
    }

    /**
     * Serializable argument and result type; its toString format is the exact text the assertions
     * compare against.
     */
    public static class Payload implements Serializable {

        private static final long serialVersionUID = 1L;

        private String            name;

        private int               count;

        /**
         * The public no-argument constructor lets deserializers create an instance before filling
         * in its fields.
         */
        public Payload() {
        }

        Payload(String name, int count) {
            this.name = name;
            this.count = count;
        }

        @Override
        public String toString() {
            return "Payload(" + name + ", " + count + ")";
        }
    }
}
