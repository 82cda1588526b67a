/*
 * Turns calls on a service proxy into remote invocations through RPCProtocolTemplateService.
 * toString, equals, hashCode and finalize are answered locally from the metadata. Other calls go
 * to the template with the method's own name and parameter signature. For generic services they
 * instead go with the name, types and arguments unpacked from the call, plus a serializer and
 * generic context chosen by the argument count.
 */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;

import java.lang.reflect.Method;

public class SofaServiceProxy extends ServiceProxy {


    /**
     * These names are matched case-insensitively and by parameter count in doRemotingInvoke.
     */
    protected static final String                   TOSTRING_METHOD  = "toString";
    protected static final String                   EQUALS_METHOD    = "equals";
    protected static final String                   HASHCODE_METHOD  = "hashCode";
    protected static final String                   FINALIZE_METHOD  = "finalize";
    protected static final String                   INVOKE_METHOD   = "$invoke";
    
    protected final String                          rpcType;

    /**
     * Service metadata 服务元数据
     */
    protected ServiceMetadata                       serviceMetadata;

    /**
     * RPCProtocolTemplateService
     */
    protected RPCProtocolTemplateService rpcProtocolTemplateService;

    public SofaServiceProxy(ServiceMetadata serviceMetadata, RPCProtocolTemplateService rpcProtocolTemplateService) {
        super(serviceMetadata.getServiceClassLoader());

        this.serviceMetadata = serviceMetadata;

        // Uses the upper-cased first importer key. The importers must be non-empty, and if there
        // are several, the map's iteration order decides.
        rpcType = serviceMetadata.getImporters().keySet().iterator().next().toUpperCase();

        this.rpcProtocolTemplateService = rpcProtocolTemplateService;
    }

    @Override
    protected Object doInvoke(Object delegate, Method method, Object[] args) throws Throwable {
        return doRemotingInvoke(method, args);
    }

    protected Object doRemotingInvoke(Method targetMethod, Object[] targetArgs) throws Throwable {

        if (TOSTRING_METHOD.equalsIgnoreCase(targetMethod.getName()) && targetMethod.getParameterTypes().length == 0) {
            return serviceMetadata.getUniqueName();
        } else if (EQUALS_METHOD.equalsIgnoreCase(targetMethod.getName())
            && targetMethod.getParameterTypes().length == 1) {
            // Compares the argument with the metadata rather than with this proxy; hashCode is
            // likewise taken from the metadata.
            return serviceMetadata.equals(targetArgs[0]);
        } else if (HASHCODE_METHOD.equalsIgnoreCase(targetMethod.getName())
            && targetMethod.getParameterTypes().length == 0) {
            return serviceMetadata.hashCode();
        } else if (FINALIZE_METHOD.equalsIgnoreCase(targetMethod.getName())
            && targetMethod.getParameterTypes().length == 0) {
            return null;
        }
        // 远程调用
        if (!serviceMetadata.isGeneric()) {

            // Non-generic calls always use the SOFA serializer and an empty generic context.
            String methodName = targetMethod.getName();

            return rpcProtocolTemplateService.invoke(rpcType, serviceMetadata, targetMethod ,methodName,
                createParamSignature(targetMethod.getParameterTypes()), targetArgs,
                SerializeFactoryType.ALL_SOFA_SERIALIZER,GenericContext.EMPTY_GENERIC_CONTEXT);
        } else {
            // Generic calls expect the arguments to be name, type array, argument array and
            // optional extras. Any other shape fails with ClassCastException.
            String methodName = (String) targetArgs[0];
            String[] argTypes = (String[]) targetArgs[1];
            Object[] args = (Object[]) targetArgs[2];
            SerializeFactoryType serializeFactoryType = getSerializeFactoryType(targetMethod, targetArgs);
            GenericContext genericContext = getGenericContext(targetArgs);

            return rpcProtocolTemplateService.invoke(rpcType, serviceMetadata, null ,methodName, argTypes, args,
                serializeFactoryType,genericContext);
        }
    }

    /**
     * 获取泛化调用上下文
     *
     * @param genericArgs
     * @return
     */
    private GenericContext getGenericContext(final Object[] genericArgs) {
        /**
         * $invoke(methodName, argTypes, params);
         * $invoke(methodName, argTypes, params,sourceClassName);
         * $invoke(methodName, argTypes, params,genericParamModel);
         * $invoke(methodName, argTypes, params,genericContext);
         * $invoke(methodName, argTypes, params, genericParamModel,genericContext);
         */
        if(genericArgs.length == 3){
            // Three arguments give an empty context. With four, the context is the fourth only if
            // it is a GenericContext; with five or more, the fifth is cast.
            return GenericContext.EMPTY_GENERIC_CONTEXT;
        } else if(genericArgs.length == 4){
            if(genericArgs[3] instanceof GenericContext) {
                return (GenericContext)genericArgs[3];
            } else {

                return GenericContext.EMPTY_GENERIC_CONTEXT;
            }
        } else {
            return (GenericContext)genericArgs[4];
        }

    }

    /**
     * SerializeFactoryType serialize & deserialize
     *
     * @param method
     * @param genericArgs
     * @return
     */
    private SerializeFactoryType getSerializeFactoryType(final Method method, final Object[] genericArgs) {

        /**
         * $invoke(methodName, argTypes, params);
         * $invoke(methodName, argTypes, params,sourceClassName);
         * $invoke(methodName, argTypes, params,genericParamModel);
         * $invoke(methodName, argTypes, params, genericParamModel,genericContext);
         * $invoke(methodName, argTypes, params,genericContext);
         */
        //$invoke方法使用SOFA序列化
        if (INVOKE_METHOD.equals(method.getName())) {
            // $invoke always uses SOFA serialization, whatever its arguments. For other methods,
            // three arguments, or four ending in a GenericContext, mean generic serialization, and
            // everything else means mixed serialization.
            return SerializeFactoryType.ALL_SOFA_SERIALIZER;
        }
        //完全泛化
        if(genericArgs.length == 3){
            return SerializeFactoryType.ALL_GENERIC_SERIALIZER;
            //泛化参数构建
        } else if(genericArgs.length == 4){
                if(genericArgs[3] instanceof GenericContext){
                    return SerializeFactoryType.ALL_GENERIC_SERIALIZER;
                } else if(genericArgs[3] instanceof Class){
                    return SerializeFactoryType.MIXED_SERIALIZER;
                }
        }
        return SerializeFactoryType.MIXED_SERIALIZER;
    }

    /**
     * Same signature rule as in the template component: Class.getName for each parameter type, and
     * an empty array for none.
     */
    private String[] createParamSignature(Class<?>[] paramTypes) {
        if (paramTypes == null || paramTypes.length == 0) {
            return new String[0];
        }
        String[] paramSig = new String[paramTypes.length];
        for (int x = 0; x < paramTypes.length; x++) {
            paramSig[x] = paramTypes[x].getName();
        }

        return paramSig;
    }

}
