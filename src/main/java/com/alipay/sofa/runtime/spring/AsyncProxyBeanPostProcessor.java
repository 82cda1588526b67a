/*
 * Wraps beans that have an async init method in a class-based proxy so their init runs on a
 * background executor during application start. The constructor reads the async-wait whitelist
 * switch from the application configuration. postProcessBeforeInitialization asks the runtime
 * manager whether the module and bean have an async init method. If so, it returns a proxy whose
 * interceptor owns a one-shot latch. During the start phase, the first call to that method is
 * submitted as a task and returns at once. Later calls block on the latch until the task ends.
 * Outside the start phase every call goes straight to the target.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.async.AsyncTaskExecutor;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class AsyncProxyBeanPostProcessor implements BeanPostProcessor {

    private final String                     appName;
    private SofaRuntimeManager               sofaRuntimeManager;
    private String                           moduleName;

    /**
     * True only when property sofa_async_wait_skip_whitelist is exactly "true"; the default
     * "false" makes every call wait.
     */
    private boolean                          skipWhiteListWait;

    /**
     * Maps an exact target class name to method names that may run during async init without
     * waiting. This only applies when the switch is on and the call has no arguments.
     */
    private static final Map<String,Set<String>> WHITE_LIST_CLASS_METHODS = new HashMap<>();
    private static final int                 WHITE_LIST_METHOD_PARAM_LENGTH = 0;

    static {
        Set<String> zdalMethods = new HashSet<>();
        zdalMethods.add("getAppName");
        zdalMethods.add("getAppDsName");
        zdalMethods.add("getAppDataSourceName");
        zdalMethods.add("toString");
        WHITE_LIST_CLASS_METHODS.put("com.alipay.zdal.client.jdbc.ZdalDataSource", zdalMethods);
    }


    public AsyncProxyBeanPostProcessor(String appName, String moduleName) {
        this.appName        = appName;
        this.moduleName     = moduleName;
        // Requires the framework holder to be populated before this processor is built, since the
        // runtime manager is looked up here.
        this.sofaRuntimeManager = SofaFrameworkHolder.sofaFramework.getSofaRuntimeManager(appName);
        
        this.skipWhiteListWait = "true".equals(sofaRuntimeManager.getSofaRuntimeContext().getAppConfiguration()
                .getPropertyValue("sofa_async_wait_skip_whitelist", "false"));
    }
    
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        String methodName = sofaRuntimeManager.getAsyncInitMethodName(moduleName, beanName);
        // Beans with no async init method configured are returned as-is, with no proxy.
        if (methodName == null || methodName.length() == 0) {
            return bean;
        }
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setTargetClass(bean.getClass());
        // Forces subclass proxying, so the proxy is assignable to the bean's concrete class, not
        // only to its interfaces.
        proxyFactory.setProxyTargetClass(true);

        AsyncInitializeBeanMethodInvoker asyncInitializeBeanMethodInvoker = new AsyncInitializeBeanMethodInvoker(
                appName, bean, beanName, methodName);
        proxyFactory.addAdvice(asyncInitializeBeanMethodInvoker);
        return proxyFactory.getProxy();
    }
    

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }

    class AsyncInitializeBeanMethodInvoker implements MethodInterceptor {

        private final Object         targetObject;
        private final String         beanName;
        private final String         asyncMethodName;
        private final String         appName;
        /**
         * Released exactly once when the async task finishes, whether it succeeds or fails.
         */
        private final CountDownLatch initCountDownLatch = new CountDownLatch(1);

        private volatile boolean     isAsyncCalling     = false;

        private volatile boolean     isAsyncCalled      = false;

        AsyncInitializeBeanMethodInvoker(String appName, Object targetObject, String beanName,
                                         String methodName) {
            this.appName = appName;
            this.targetObject = targetObject;
            this.beanName = beanName;
            this.asyncMethodName = methodName;
        }

        @Override
        public Object invoke(final MethodInvocation invocation) throws Throwable {
            // Calls go to the raw target object by reflection rather than through the invocation
            // chain, so no other advice on the proxy applies.
            if (!AsyncTaskExecutor.isStartPhase(appName)) {
                return invocation.getMethod().invoke(targetObject, invocation.getArguments());
            }

            Method method = invocation.getMethod();
            final String methodName = method.getName();
            // The async method is dispatched at most once, because isAsyncCalled is never reset.
            if (!isAsyncCalled && methodName.equals(asyncMethodName)) {
                isAsyncCalled = true;
                isAsyncCalling = true;
                AsyncTaskExecutor.submitTask(appName, new Runnable() {

                    @Override
                    public void run() {
                        try {
                            long startTime = System.currentTimeMillis();
                            invocation.getMethod().invoke(targetObject, invocation.getArguments());
                            SofaLogger.DEFAULT_LOG.info(String.format(
                                "%s(%s) %s method execute %dms, moduleName: %s, appName: %s.",
                                targetObject.getClass().getName(), beanName, methodName,
                                (System.currentTimeMillis() - startTime), moduleName, appName));
                        } catch (Throwable e) {
                            // Wrapping only surfaces the failure on the executor thread; the
                            // caller already got null and is not told.
                            throw new RuntimeException(e);
                        } finally {
                            // Counting down in finally keeps waiting callers from blocking forever
                            // when the init method throws. It runs before isAsyncCalling is
                            // cleared, so a caller that still sees the flag set returns from await
                            // immediately.
                            initCountDownLatch.countDown();
                            isAsyncCalling = false;
                        }
                    }
                });
                // The init method's real return value is discarded; callers during the start phase
                // always get null.
                return null;
            } else if (isAsyncCalling) {
                if (skipWhiteListWait) {
                    String targetClassName = targetObject.getClass().getName();
                    // The match uses the target's runtime class name exactly, so a subclass of a
                    // listed class is not whitelisted. For example, a call to toString() with zero
                    // arguments on the listed class skips the wait.
                    if (WHITE_LIST_CLASS_METHODS.containsKey(targetClassName)
                            && WHITE_LIST_CLASS_METHODS.get(targetClassName).contains(methodName)
                            && WHITE_LIST_METHOD_PARAM_LENGTH == invocation.getArguments().length) {
                        SofaLogger.DEFAULT_LOG.info(String.format(
                                "%s(%s) %s method in skip wait whitelist, moduleName: %s, appName: %s.",
                                targetObject.getClass().getName(), beanName, methodName,
                                moduleName, appName));
                        return invocation.getMethod().invoke(targetObject, invocation.getArguments());
                    }
                }

                long startTime = System.currentTimeMillis();
                // Blocks any other method call on this bean until the async init has finished.
                initCountDownLatch.await();
                SofaLogger.DEFAULT_LOG.info(String.format("%s(%s) %s method wait %dms, moduleName: %s, appName: %s.",
                    targetObject.getClass().getName(), beanName, methodName,
                    (System.currentTimeMillis() - startTime), moduleName, appName));

            }
            return invocation.getMethod().invoke(targetObject, invocation.getArguments());
        }
    }

}
