/*
 * Converts an RPC request plus its argument values to bytes and back for the remoting layer's
 * custom serialization hook. For protocol codes 1 and 4 the request is written with Hessian
 * (HessianOutput or Hessian2Output), followed by each argument as its own object in order; other
 * codes on the write side go through the library's default serialization per object, with the
 * results concatenated. deserialize accepts only codes 1 and 4: it reads the request, resolves
 * each argument's class from the signature strings, then reads that many argument objects while
 * the service application's class loader is the thread context loader. Both directions report
 * timing or size to the current tracer log context when one exists.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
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

public class SofaRequestSerialization implements CustomSerialization<RequestBase> {

    private static final Log          LOGGER        = LogFactory
                                                        .getLog(SofaRequestSerialization.class
                                                            .getName());

    private static final RpcTracer    rpcTracer     = TracerFactory.getRpcTracer();

    /**
     * Hessian factory used for every read, and for writes unless the invoke context asks for
     * generic serialization.
     */
    private SofaSerializerFactory     serializerFactory;

    /**
     * Used on the write side only, when isGenericSerialize returns true.
     */
    private SerializerFactory         genericSerializerFactory;

    /**
     * Each factory gets its own AliEnumSerializerFactory added; both are built once and reused by
     * every call on this instance.
     */
    public SofaRequestSerialization() {
        serializerFactory = new SofaSerializerFactory();
        serializerFactory.addFactory(new AliEnumSerializerFactory());

        genericSerializerFactory = new GenericSofaSerializerFactory();
        genericSerializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    @Override
    public byte[] serialize(byte protocol, RequestBase request) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        long begin = System.currentTimeMillis();
        Object[] args = request.getMethodArgs();
        // Code 1 selects the Hessian 1 writer and code 4 the Hessian 2 writer; exactly one of the
        // two branches below assigns hessianOutput.
        if (1 == protocol || 4 == protocol) {
            AbstractHessianOutput hessianOutput = null;
            if (1 == protocol) {
                hessianOutput = new HessianOutput(byteBuffer);
            }
            if (4 == protocol) {
                hessianOutput = new Hessian2Output(byteBuffer);
            }

            boolean isGenericSerialize = isGenericSerialize();
            if (isGenericSerialize) {

                hessianOutput.setSerializerFactory(genericSerializerFactory);

            } else {
                hessianOutput.setSerializerFactory(serializerFactory);
            }

            // The request goes first and the arguments follow in array order; deserialize depends
            // on this layout, reading one object for the request and then one per method-argument
            // signature.
            hessianOutput.writeObject(request);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    hessianOutput.writeObject(args[i]);
                }
            }
            // flush moves any output still buffered inside the Hessian writer into byteBuffer;
            // without it the size and bytes taken below could be short.
            hessianOutput.flush();
        } else {
            // Any other code is handed to the default serialization one object at a time, with the
            // request bytes followed directly by each argument's bytes and no separators.
            CustomSerialization<Object> serialize = SerializationUtil.getDefaultSerialization();
            byteBuffer.write(serialize.serialize(protocol, request));
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    byteBuffer.write(serialize.serialize(protocol, args[i]));
                }
            }
        }

        // The log context can be null outside a traced call, and then nothing is recorded; the
        // span is wall-clock milliseconds narrowed to int.
        RpcLogContext rpcLogContext = (RpcLogContext) rpcTracer.getLogContext();
        if (rpcLogContext != null) {
            rpcLogContext.setRequestSize(byteBuffer.size());
            rpcLogContext.setClientSerializeSpan((int) (System.currentTimeMillis() - begin));
        }

        return byteBuffer.toByteArray();
    }

    @Override
    public RequestBase deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
        // Codes 2 and 3 get a fixed message refusing Java and TOP protocol serialization; any
        // other code outside 1 and 4 gets the 02404 log message with the code.
        if (1 != protocol && 4 != protocol) {
            if (2 == protocol || 3 == protocol) {
                throw new IllegalArgumentException(
                    "由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
            } else {
                throw new IllegalArgumentException(LogCodes.getLog("02404", protocol));
            }
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes, idx, bytes.length - idx);

        // Code 1 uses HessianInputFix and code 4 Hessian2Input; both read with serializerFactory
        // whatever the invoke context holds.
        AbstractHessianInput hessianInput = null;
        if (1 == protocol) {
            hessianInput = new HessianInputFix(inputStream);
            hessianInput.setSerializerFactory(serializerFactory);
        }
        if (4 == protocol) {
            hessianInput = new Hessian2Input(inputStream);
            hessianInput.setSerializerFactory(serializerFactory);
        }

        // The request is read before any argument, because the signatures it carries decide how
        // many arguments follow and which type each is read as.
        RequestBase request = (RequestBase) hessianInput.readObject();
        String[] signs = request.getMethodArgSigs();
        Object[] args = new Object[signs.length];
        Class<?>[] argClasses = new Class[signs.length];

        // The loader is looked up by the target service unique name carried in the request.
        ClassLoader appClassLoader = SofaRuntimeAdapter.getAppClassLoaderByService(request
            .getTargetServiceUniqueName());

        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        // Each signature is tried as a primitive name, then as a JDK-prefixed class, then through
        // the application loader; e.g. "int" gives int.class, "java.lang.String" loads via
        // Class.forName, and "a.b.Foo" goes to appClassLoader.
        for (int x = 0; x < signs.length; x++) {
            Class<?> argClass = getPrimitiveType(signs[x]);
            if (argClass != null) {
                argClasses[x] = argClass;
            } else {
                try {
                    argClass = getJdkType(signs[x]);
                } catch (ClassNotFoundException e) {
                    argClass = null;
                }

                if (argClass != null) {
                    argClasses[x] = argClass;
                } else {
                    try {
                        // Passing true initializes the class as it is loaded.
                        argClasses[x] = Class.forName(signs[x], true, appClassLoader);
                    } catch (ClassNotFoundException e) {
                        // An unknown argument type stops deserialization before any argument is
                        // read, surfacing as an IOException with the 02415 message.
                        LOGGER.e(e, "02415", signs[x]);
                        throw new IOException(LogCodes.getLog("02415", signs[x]));
                    }
                }

                if (argClasses[x] == null) {
                    throw new IOException(LogCodes.getLog("02415", signs[x]));
                }
            }
        }
        // 读取参数时临时把 TCCL 切换为服务所属应用的类加载器
        try {
            // The previous loader is restored in finally even when a readObject call throws, so
            // the calling thread keeps its own loader afterwards.
            Thread.currentThread().setContextClassLoader(appClassLoader);
            for (int i = 0; i < request.getMethodArgSigs().length; i++) {
                // Each argument is read with its resolved class as the expected type, in the order
                // the signatures list them.
                args[i] = hessianInput.readObject(argClasses[i]);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }

        // Arguments are attached to the request only after every read has succeeded.
        request.setMethodArgs(args);

        return request;
    }

    /**
     * True only when an invoke context exists, holds a SerializeType entry, and that entry differs
     * from ALL_SOFA_SERIALIZER's code; a missing context or entry selects the normal factory. The
     * entry must be an Integer, otherwise the cast throws ClassCastException.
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
        if ((Integer) serializeType != SerializeType.ALL_SOFA_SERIALIZER.getCode()) {
            return true;
        }
        return false;
    }

    /**
     * Matches only the eight primitive names and "void"; anything else, including null and array
     * names such as "int[]", gives null so the caller tries the other lookups.
     */
    private Class<?> getPrimitiveType(String type) {
        if (null != type) {
            if (type.equals("byte")) {
                return byte.class;
            }
            if (type.equals("short")) {
                return short.class;
            }
            if (type.equals("int")) {
                return int.class;
            }
            if (type.equals("long")) {
                return long.class;
            }
            if (type.equals("char")) {
                return char.class;
            }
            if (type.equals("float")) {
                return float.class;
            }
            if (type.equals("double")) {
                return double.class;
            }
            if (type.equals("boolean")) {
                return boolean.class;
            }
            if (type.equals("void")) {
                return void.class;
            }
        }
        return null;
    }

    /**
     * Names under java., javax. or sun. are loaded with Class.forName from this class's own
     * loader, e.g. "java.util.List"; other names such as "a.b.Foo" return null without a lookup. A
     * missing JDK-prefixed class throws ClassNotFoundException, which the caller catches.
     */
    private Class<?> getJdkType(String type) throws ClassNotFoundException {
        if (type.startsWith("java.") || type.startsWith("javax.") || type.startsWith("sun.")) {
            return Class.forName(type);
        } else {
            return null;
        }
    }
}
