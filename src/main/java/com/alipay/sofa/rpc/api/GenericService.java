package com.alipay.sofa.rpc.api;

/**
 * The interface of a generic reference: it calls a service (its generic-interface) by method
 * name, argument type names and arguments, without the service's classes. Arguments and results
 * of the service's own types are GenericObjects in $genericInvoke.
 */
public interface GenericService {

    /**
     * Arguments and result in the service's classes.
     */
    Object $invoke(String methodName, String[] argTypes, Object[] args);

    /**
     * Arguments and result as GenericObjects.
     */
    Object $genericInvoke(String methodName, String[] argTypes, Object[] args);

    Object $genericInvoke(String methodName, String[] argTypes, Object[] args, GenericContext context);

    /**
     * Arguments as GenericObjects, the result in the given class.
     */
    <T> T $genericInvoke(String methodName, String[] argTypes, Object[] args, Class<T> resultType);

    <T> T $genericInvoke(String methodName, String[] argTypes, Object[] args, Class<T> resultType,
                         GenericContext context);
}
