/*
 * Converts an RPC response to bytes and back for the remoting layer's custom serialization hook.
 * Writing uses Hessian for codes 1 and 4 and the library default serialization for any other code,
 * always with the normal serializer factory, and records the server-side serialize time when a
 * tracer log context exists. Reading accepts only codes 1 and 4 and picks between the normal
 * factory and a generic one from the SerializeType in the current invoke context. The generic path
 * rebuilds a response from two fields of a GenericObject.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.hessian.generic.model.GenericObject;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.log.LogCodes;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SofaResponseSerialization implements CustomSerialization<SofaResponse> {

    private static final RpcTracer rpcTracer = TracerFactory.getRpcTracer();

    /**
     * Used for every write, and for reads unless the context requests all-generic serialization.
     */
    private SofaSerializerFactory  serializerFactory;

    /**
     * Used on the read path only, when isGenericSerialize returns true.
     */
    private SerializerFactory      genericSerializerFactory;

    public SofaResponseSerialization() {
        serializerFactory = new SofaSerializerFactory();
        serializerFactory.addFactory(new AliEnumSerializerFactory());

        genericSerializerFactory = new GenericSofaSerializerFactory();
        genericSerializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    @Override
    public byte[] serialize(byte protocol, SofaResponse response) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        long begin = System.currentTimeMillis();
        // Unlike request writes, the response is always written with serializerFactory, whatever
        // the invoke context holds.
        if (1 == protocol || 4 == protocol) {
            AbstractHessianOutput hessianOutput = null;
            if (1 == protocol) {
                hessianOutput = new HessianOutput(byteBuffer);
                hessianOutput.setSerializerFactory(serializerFactory);
            }
            if (4 == protocol) {
                hessianOutput = new Hessian2Output(byteBuffer);
                hessianOutput.setSerializerFactory(serializerFactory);
            }
            hessianOutput.writeObject(response);
            // flush moves output still buffered inside the Hessian writer into byteBuffer before
            // its bytes are copied out.
            hessianOutput.flush();
        } else {
            CustomSerialization<Object> serialize = SerializationUtil.getDefaultSerialization();
            byteBuffer.write(serialize.serialize(protocol, response));
        }

        // Only the serialize span is recorded here; no response size is set.
        RpcLogContext rpcLogContext = (RpcLogContext) rpcTracer.getLogContext();
        if (rpcLogContext != null) {
            rpcLogContext.setServerSerializeSpan((int) (System.currentTimeMillis() - begin));
        }

        return byteBuffer.toByteArray();
    }

    @Override
    public SofaResponse deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
        // Same protocol rule as for requests, but an unsupported code other than 2 or 3 reports
        // 02405.
        if (1 != protocol && 4 != protocol) {
            if (2 == protocol || 3 == protocol) {
                throw new IllegalArgumentException(
                    "由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
            } else {
                throw new IllegalArgumentException(LogCodes.getLog("02405", protocol));
            }
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes, idx, bytes.length - idx);

        AbstractHessianInput hessianInput = null;
        if (1 == protocol) {
            hessianInput = new HessianInputFix(inputStream);
        }
        if (4 == protocol) {
            hessianInput = new Hessian2Input(inputStream);
        }
        // The factory must be set before readObject is called, and which one is used depends on
        // the invoke context of the calling thread.
        Object readObject = null;
        boolean isGenericSerialize = isGenericSerialize();
        if (isGenericSerialize) {

            hessianInput.setSerializerFactory(genericSerializerFactory);

            // On the generic path only errorMsg and appResponse are copied into a fresh
            // SofaResponse, so any other field keeps its default; a payload that is not a
            // GenericObject fails the cast with ClassCastException.
            GenericObject genericObject = (GenericObject) hessianInput.readObject();

            SofaResponse sofaResponse = new SofaResponse();
            sofaResponse.setErrorMsg((String) genericObject.getField("errorMsg"));
            sofaResponse.setAppResponse(genericObject.getField("appResponse"));
            readObject = sofaResponse;
        } else {

            hessianInput.setSerializerFactory(serializerFactory);

            readObject = hessianInput.readObject();
        }
        return (SofaResponse) readObject;
    }

    /**
     * True only for an Integer SerializeType equal to ALL_GENERIC_SERIALIZER's code; no context,
     * no entry or any other code selects the normal factory. This is a narrower test than the
     * request side, which switches on any code other than ALL_SOFA_SERIALIZER.
     */
    private boolean isGenericSerialize() {
        InvokeContext currentContext = InvokeContextUtil.getInvokeContext();
        if (currentContext == null) {
            return false;
        }
        Object serializeType = currentContext.get("SerializeType");
        if (serializeType == null) {
            return false;
        }
        // 服务端返回泛化对象
        if ((Integer) serializeType == SerializeType.ALL_GENERIC_SERIALIZER.getCode()) {
            return true;
        }
        return false;
    }
}
