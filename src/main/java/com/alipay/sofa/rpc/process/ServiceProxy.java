/*
 * Serves as a base proxy that works both as an AOP Alliance interceptor and as a cglib invocation
 * handler. Both entry points set the thread context class loader to the service's loader around
 * the abstract doInvoke and restore the previous loader afterwards, even when the call throws.
 */
package com.alipay.sofa.rpc.process;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.InvocationHandler;
import net.sf.cglib.proxy.UndeclaredThrowableException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Service proxy
 */
public abstract class ServiceProxy implements MethodInterceptor, InvocationHandler {

    /**
     * Service class loader
     */
    private final ClassLoader serviceClassLoader;

    /**
     * Fixed at construction and installed for every call.
     */
    public ServiceProxy(ClassLoader serviceClassLoader){
        this.serviceClassLoader = serviceClassLoader;
    }

    /**
     * aopalliance invoke
     *
     * @param invocation  对象
     * @return Object
     * @throws Throwable
     */
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // 正确的设置serviceClassLoader, 保证serivce端的类加载情况被正确的隔离
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Set before doInvoke, so class loading during the call resolves against the service's
            // loader.
            Thread.currentThread().setContextClassLoader(serviceClassLoader);
            // The AOP path has no delegate and passes null.
            return doInvoke(null, invocation.getMethod(), invocation.getArguments());
        } finally {
            // Restored in finally so the service loader never leaks into the caller's code.
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    /**
     * cglib invoke
     *
     * @param delegate delegate
     * @param method method
     * @param args args 参数
     * @return Object object
     * @throws Throwable Throwable
     */
    public Object invoke(final Object delegate, final Method method, final Object[] args) throws Throwable {
        // 正确的设置serviceClassLoader, 保证serivce端的类加载情况被正确的隔离
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(serviceClassLoader);
            return doInvoke(delegate, method, args);
        } catch (UndeclaredThrowableException e) {
            // Rewraps cglib's exception as the JDK UndeclaredThrowableException with the same
            // cause.
            throw new java.lang.reflect.UndeclaredThrowableException(e.getCause());
        }
        finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    /**
     * Implemented by subclasses; it always runs with the service class loader installed.
     */
    protected abstract Object doInvoke(Object delegate, Method method, Object[] args) throws Throwable;

}
