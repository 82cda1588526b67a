/*
 * Turns an annotated business object into a DistributedResource model by reflection. The class's
 * DResource annotation supplies its identity, DAttribute-marked bean properties become attributes
 * holding their current values, DOperation methods become operations, and DFunction methods become
 * the update and reset hooks. The object is then wrapped in a CGLIB subclass proxy whose
 * ResourceProxy interceptor routes getters to one target, setters through ResourceUpdateService
 * for each target, and any other call to all targets. A static map keyed by ObjectName lets
 * several target objects share one proxy through addToProxy, and unregister drops that entry.
 */
package com.alipay.sofa.service.drm.builder;

import com.alipay.drm.client.logger.ProcessLogContext;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.drm.client.util.StringConverter;
import com.alipay.sofa.service.api.annotation.drm.DAttribute;
import com.alipay.sofa.service.api.annotation.drm.DFunction;
import com.alipay.sofa.service.api.annotation.drm.DOperation;
import com.alipay.sofa.service.api.annotation.drm.DResource;
import com.alipay.sofa.service.api.annotation.drm.FunctionType;
import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.model.drm.DistributedResource;
import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;
import com.alipay.sofa.service.model.drm.DistributedResourceOperation;
import com.alipay.sofa.service.model.drm.DistributedResourceOperationParameter;
import com.alipay.sofa.service.model.drm.ObjectNameBuilder;
import com.alipay.sofa.service.rum.ResourceUpdateService;
import com.alipay.sofa.service.rum.ResourceUpdateServiceHolder;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.springframework.beans.BeanUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jmx.export.metadata.InvalidMetadataException;
import org.springframework.jmx.support.JmxUtils;
import org.springframework.util.StringUtils;

/**
 * 分布式资源信息构造器
 */
@DResource(id = "xxx", description = "")
public class DistributedResourceBuilder implements DistributedResourceLogger {

    /**
     * Shared by every builder instance: maps a resource's ObjectName to the one ResourceProxy
     * serving it. Entries are added only by createResourceProxy, read by addToProxy and removed by
     * unregister; proxies made by build are never put here.
     */
    private static ConcurrentMap<ObjectName, ResourceProxy> resources = new ConcurrentHashMap<ObjectName, ResourceProxy>();

    //把资源对象转化为分布式资源对象
    public DistributedResource build(Object resource) {
        // The steps below run in order because each one fills the DistributedResource made by
        // getResourceInfo. Attribute values are read by calling getters on the raw object, before
        // any proxy exists.
        log_boot.info("构建分布式资源 ...");

        try {
            //首先创建一个基础的distributedResource
            DistributedResource dResource = getResourceInfo(resource);

            //往主资源设置自己的属性信息
            dResource.setAttributes(getAttributeInfo(dResource, resource));

            //往主资源设置自己的Operation信息
            dResource.setOperations(getOperationInfo(dResource, resource));

            //根据DFunction注解设置更新与重置方法
            setFunctionMethods(dResource, resource);

            //以上信息均通过反射得到

            //将Java对象用CGLIB代理 实现proxy(set<?>方法和其他操作是不一样的逻辑)
            dResource.setImplementation(getProxy(dResource, resource));

            // The returned resource's implementation is a fresh proxy that is not registered in
            // resources, so a later addToProxy for the same ObjectName will not find it.
            return dResource;
        } catch (Exception e) {
            // Both checked reflection errors and the builder's own validation failures reach the
            // caller as one unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 把一个对象增加到另一个已经存在的对象代理中, 纳入方法的执行管理,
     * 即实现一对多的代理.
     *
     * @param dResource 分布式资源
     * @param targetObject 要被代理的对像
     * @return 代理已存在时为true, 新建代理时为false
     */
    public boolean addToProxy(DistributedResource dResource, Object targetObject) {
        try {
            // The ObjectName is the key under which targets share a proxy: two resources that
            // build equal names end up behind one implementation.
            ObjectName objectName = dResource.buildObjectName();

            // Looked up and created under one lock, so two threads never build two proxies for one
            // ObjectName.
            synchronized (resources) {
                // 检查此代理是否已存在
                ResourceProxy resourceProxy = resources.get(objectName);

                if (resourceProxy != null) {
                    // 代理已存在, 将此对像放到代理中
                    resourceProxy.addTarget(dResource, targetObject);
                    // Every resource with this ObjectName gets the same implementation object, so
                    // a call on it reaches all targets added so far.
                    dResource.setImplementation(resourceProxy.getImplementation());
                    return true;
                }
                // 创建代理, 并注册到管理器
                Object implementation = ResourceProxy.createResourceProxy(dResource, targetObject, objectName);
                // The new proxy was registered in resources inside createResourceProxy, while this
                // lock is still held.
                dResource.setImplementation(implementation);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only when a new proxy was created, because the existing-proxy path returns true
        // inside the lock.
        return false;
    }

    //设置分布式管理资源发布自身的代理
    private Object getProxy(DistributedResource dResource, Object targetObject) {

        try {
            Enhancer enhancer = new Enhancer();
            //获取代理对象
            ResourceProxy resourceProxy = new ResourceProxy(dResource, targetObject);

            // CGLIB builds a subclass of the target's runtime class, so that class must be
            // subclassable. The proxy's own fields are those of a new instance; real state stays
            // in targetObject, which the interceptor calls.
            enhancer.setSuperclass(targetObject.getClass());
            enhancer.setCallback(resourceProxy);
            Object impl = enhancer.create();

            // The proxy keeps a reference to its own implementation so that callers like
            // addToProxy can hand it to later resources.
            resourceProxy.setImplementation(impl);

            return impl;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 从resources中移除服务发布
     *
     * @param distributedResource 分布式资源
     */
    public void unregister(DistributedResource distributedResource) {
        try {
            // 解注册组件,取消发布
            if (null != distributedResource) {
                // Only the map entry is removed. Implementations already handed out keep their
                // interceptor, and a later addToProxy with this name builds a new proxy.
                ObjectName objectName = distributedResource.buildObjectName();
                resources.remove(objectName);
            }
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException(e);
        }
    }

    //这个JMX工具构造资源属性直接类似于MBean接口那种方式给出业务资源的信息.
    protected Map<String, DistributedResourceAttribute> getAttributeInfo(DistributedResource distributedResource,
                                                                         Object resource) throws JMException {

        Class<?> targetClass = resource.getClass();

        // Properties come from Spring's bean introspection of the runtime class, including
        // inherited accessors.
        PropertyDescriptor[] props = BeanUtils.getPropertyDescriptors(targetClass);

        Map<String, DistributedResourceAttribute> attributes = new HashMap<String, DistributedResourceAttribute>();
        for (PropertyDescriptor prop : props) {
            Method getter = prop.getReadMethod();
            Method setter = prop.getWriteMethod();
            // A property needs both a getter and a setter to be considered at all, even if one of
            // them carries DAttribute.
            if ((setter == null) || (getter == null)) {
                if (log_boot.isDebugEnabled()) {
                    log_boot.debug(prop.getName() + "不符合bean规范，不予装配");
                }
                continue;
            }
            // The setter stays only if it is itself annotated. The getter stays if it is annotated
            // or the setter stayed. Example: only the setter annotated gives a read-write
            // attribute; only the getter annotated gives read-only; neither skips the property.
            if (!includeAttribute(setter)) {
                setter = null;
            }
            if ((!includeAttribute(getter)) && setter == null) {
                getter = null;
            }
            if ((getter == null) && (setter == null)) {
                continue;
            }

            // With non-strict casing, Spring keeps the property name as it is, so property
            // "timeout" is attribute "timeout".
            String attrName = JmxUtils.getAttributeName(prop, false);
            String description = getAttributeDescription(prop);

            DistributedResourceAttribute attribute = new DistributedResourceAttribute(attrName);
            if (getter != null) {
                attribute.setReaderMethod(getter);
                attribute.setReadDesc(getter.getName());
            }
            if (setter != null) {
                attribute.setWriterMethod(setter);
                attribute.setWriteDesc(setter.getName());
            }

            // The getter is never null here, because it is dropped only when the setter is dropped
            // too, and that case was skipped above.
            Class<?> returnType = getter.getReturnType();
            // Accepted types are primitives, String and List types. A boxed Integer getter is none
            // of these and fails the whole build.
            if (returnType.isPrimitive() || String.class.isAssignableFrom(returnType)
                || List.class.isAssignableFrom(returnType)) {
                try {
                    Object getterValue = getter.invoke(resource);
                    // The current value is captured once, as text, at build time. A null value
                    // leaves the attribute value unset.
                    if (getterValue != null) {
                        attribute.setValue(getterValue.toString());
                    }
                } catch (Exception e) {
                    throw new RuntimeException("调用资源[" + targetClass.getName() + "].[" + attrName + "]属性的Getter方法是报错", e);
                }
            } else {
                throw new RuntimeException("资源[" + targetClass.getName() + "]" + attrName
                                           + "属性类型不支持，分布式资源框架暂时只支持Java的Primitive和String数据类型");
            }
            attribute.setDesc(description);
            attribute.setResource(distributedResource);

            if (attribute.isWrite() && prop.getReadMethod() == null) {
                throw new RuntimeException("资源[" + targetClass.getName() + "]如果Setter方法设置了DAttribute属性，那么Getter方法必须设置DAttribute属性");
            }
            // Attributes are keyed by their name, so a repeated name would replace the earlier
            // entry.
            attributes.put(attribute.getAttrName(), attribute);
        }

        return attributes;
    }

    //分布式资源可以在方法上加DOperation注解  JMX构建资源的操作信息就是该注解方法对应的资源信息
    protected Map<String, DistributedResourceOperation> getOperationInfo(DistributedResource distributedResource,
                                                                         Object resource) {

        Map<String, DistributedResourceOperation> operations = new HashMap<String, DistributedResourceOperation>();
        // getDeclaredMethods sees only methods declared on the runtime class itself, private ones
        // included, and not inherited ones.
        Method[] methods = resource.getClass().getDeclaredMethods();

        for (Method method : methods) {
            DOperation dOperation = method.getAnnotation(DOperation.class);
            if (dOperation != null) {

                Class<?>[] paramTypes = method.getParameterTypes();

                DistributedResourceOperationParameter[] operationParameters = new DistributedResourceOperationParameter[paramTypes.length];

                for (int k = 0; k < paramTypes.length; k++) {
                    //入参以类型名命名, 描述暂时为空
                    operationParameters[k] = new DistributedResourceOperationParameter(paramTypes[k].getName(),
                        paramTypes[k], "");
                }

                DistributedResourceOperation operation = new DistributedResourceOperation(method.getName(),
                    method.getReturnType(), dOperation.desc(), operationParameters);
                // Operations are keyed by method name. With overloaded DOperation methods, one
                // entry survives, decided by reflection's iteration order.
                operations.put(method.getName(), operation);

            }
        }

        return operations;

    }

    // 根据DFunction注解设置资源的更新方法与重置方法
    protected void setFunctionMethods(DistributedResource distributedResource, Object resource) {

        // Only methods declared directly on the runtime class are examined. If several methods
        // carry the same function type, the last one iterated is kept.
        Method[] methods = resource.getClass().getDeclaredMethods();

        for (Method method : methods) {
            DFunction dfAnn = method.getAnnotation(DFunction.class);
            if (dfAnn != null) {
                if (dfAnn.type().equals(FunctionType.update)) {// 1.更新方法: 必须为(String key,
                    // Object
                    // value)

                    Class<?>[] paramClazzs = method.getParameterTypes();
                    boolean legal = false;
                    // Types must match exactly: (String, Object) passes, while (String, String) or
                    // (Object, Object) throws.
                    if ((paramClazzs.length == 2) && paramClazzs[0].equals(String.class)
                        && paramClazzs[1].equals(Object.class)) {
                        legal = true;
                    }

                    if (!legal) {
                        throw new RuntimeException("资源更新方法[" + method.getName()
                                                   + "]参数类型必须为(String key,Object value)");
                    }
                    distributedResource.setUpdateMethod(method);
                } else if (dfAnn.type().equals(FunctionType.reset)) {// 2.重置方法,
                    // 没有参数

                    Class<?>[] paramClazzs = method.getParameterTypes();
                    boolean legal = false;
                    // A reset method must take no arguments. Its return type is not checked.
                    if (paramClazzs.length == 0) {
                        legal = true;
                    }

                    if (!legal) {
                        throw new RuntimeException("资源重置方法[" + method.getName() + "]参数必须为空");
                    }
                    distributedResource.setReset(method);
                }
            }
        }
    }

    //从DResource注解读取分布式资源的基本信息
    protected DistributedResource getResourceInfo(Object resource) throws InvalidMetadataException,
                                                                  MalformedObjectNameException {

        Class<?> clazz = resource.getClass();
        // A missing annotation stops the build before any attribute or operation is read.
        DResource ann = clazz.getAnnotation(DResource.class);
        if (ann == null) {
            throw new RuntimeException("资源[" + clazz.getName() + "]必须设置DResource注解");
        }

        String id = ann.id();
        String group = ann.group();
        String domain = ann.domain();
        String description = ann.description();
        String version = ann.version();

        // Both id and domain must be non-empty, and either one missing produces the same message.
        if (!StringUtils.hasLength(id) || !StringUtils.hasLength(domain)) {
            throw new RuntimeException("资源[" + clazz.getName() + "]必须设置id属性");
        }

        id = StringUtils.hasLength(ann.id()) ? ann.id() : clazz.getName();

        DistributedResource distributedResource = new DistributedResource(id, domain, group, version);
        distributedResource.setDesc(description);
        // The resource keeps a reference to the original object, not to the proxy created later.
        distributedResource.setResourceObject(resource);

        return distributedResource;
    }

    protected String getAttributeDescription(PropertyDescriptor propertyDescriptor) {
        // For plain bean introspection without BeanInfo, the display name is the property name.
        return propertyDescriptor.getDisplayName();
    }

    protected boolean includeAttribute(Method method) {
        // Spring's lookup also matches an annotation that is itself meta-annotated with
        // DAttribute, not only a direct DAttribute.
        DAttribute ann = AnnotationUtils.getAnnotation(method, DAttribute.class);
        return (ann != null);
    }

    /**
     * Serves as the CGLIB callback for one ObjectName. It fans each intercepted call out over the
     * target objects registered with it.
     */
    public static class ResourceProxy implements MethodInterceptor {

        /**
         * Resolved once when the class is initialized. Every proxy then uses that same update
         * service for setter calls.
         */
        static ResourceUpdateService resourceUpdateService = ResourceUpdateServiceHolder.getResourceUpdateService();

        /**
         * Maps each target object to its resource description. Lookups use the targets' equals and
         * hashCode, and iteration order is not defined.
         */
        private Map<Object, DistributedResource> resourceTargetMap = new ConcurrentHashMap<Object, DistributedResource>();
        private Object                           implementation;

        /**
         * A new proxy starts with exactly one target; addTarget adds more.
         */
        public ResourceProxy(DistributedResource resource, Object resourceTarget) {
            resourceTargetMap.put(resourceTarget, resource);
        }

        private static Object createResourceProxy(DistributedResource resource, Object resourceTarget,
                                                  ObjectName objectName) throws Exception {
            // Called from addToProxy while the resources lock is held, so the put below cannot
            // race another creation for the same name.
            Enhancer enhancer = new Enhancer();
            try {
                //新构造的代理按ObjectName登记, 真正的资源对象存储在代理的targetMap中
                ResourceProxy resourceProxy = new ResourceProxy(resource, resourceTarget);

                // Registered before the proxy object exists, which is why the failure path must
                // remove it again.
                resources.put(objectName, resourceProxy);

                enhancer.setSuperclass(resourceTarget.getClass());
                //以ResourceProxy作为CGLIB拦截器
                enhancer.setCallback(resourceProxy);
                Object impl = enhancer.create();
                resourceProxy.setImplementation(impl);
                return impl;
            } catch (Exception e) {
                // A proxy that could not be built leaves no entry behind.
                resources.remove(objectName);
                throw new RuntimeException("无法为资源对象创建代理(资源类需要有默认构造函数)", e);
            }
        }

        public void addTarget(DistributedResource resource, Object resourceTarget) {
            resourceTargetMap.put(resourceTarget, resource);
        }

        /**
         * 拦截目标对象的方法调用, 并将方法调用转接到实际方法上去.
         */
        public Object intercept(Object o, Method method, Object[] args, MethodProxy proxy) throws Throwable {

            // One log context per intercepted call. The getter and setter paths report it to
            // metrics, while other methods are not recorded.
            ProcessLogContext logContext = new ProcessLogContext();
            logContext.setChannel("JMX");

            String methodName = method.getName();
            // Only the name prefix decides this path, so a method like getCount, or one named
            // isolate, is treated as a property read.
            if (methodName.startsWith("is") || methodName.startsWith("get")) {
                // 获取属性值
                logContext.setStartTime(System.currentTimeMillis());

                try {

                    if (resourceTargetMap == null) {
                        return null;
                    }

                    // The first target that has a matching public method answers the call, and the
                    // remaining targets are not called.
                    for (Map.Entry<Object, DistributedResource> entry : resourceTargetMap.entrySet()) {
                        Object targetObject = entry.getKey();
                        Method targetMethod = findMethod(method, targetObject);

                        // 尝试收集DataID
                        DistributedResource resource = entry.getValue();
                        if (null != resource) {
                            PropertyDescriptor pd = BeanUtils.findPropertyForMethod(method);
                            // A get or is method that is no bean property has no descriptor.
                            DistributedResourceAttribute attribute = pd == null ? null : resource.getAttribute(pd.getName());
                            if (null != attribute) {
                                logContext.setDataId(attribute.buildDataId());
                            } else {
                                logContext.setDataId(ObjectNameBuilder.buildDataId(resource));
                            }
                        }

                        if (targetMethod != null) {
                            // The code 00 marks success here and on the setter path; 03 marks a
                            // thrown error.
                            logContext.setResultCode("00");
                            // Reflection wraps any exception from the target in
                            // InvocationTargetException, which is what the catch below rethrows.
                            return targetMethod.invoke(targetObject, args);
                        }
                    }
                    // Returned when no target has a public method with this name and these
                    // parameter types.
                    return null;
                } catch (Throwable e) {
                    logContext.setResultCode("03");
                    throw e;
                } finally {
                    logContext.setEndTime(System.currentTimeMillis());
                    MetricsUtil.collectProcessGet(logContext);
                }

            }
            if (methodName.startsWith("set")) {
                // 设置属性值
                if (args.length != 1) {
                    throw new RuntimeException("对分布式资源的写操作(setter)只支持单一参数");
                }

                // Each target is updated in turn and gets its own timing and metrics record. The
                // first exception stops the loop, so later targets stay unchanged.
                for (Map.Entry<Object, DistributedResource> entry : resourceTargetMap.entrySet()) {
                    logContext.setStartTime(System.currentTimeMillis());
                    try {
                        Object targetObject = entry.getKey();
                        DistributedResource resource = entry.getValue();
                        logContext.setDataId(resource.getDataId());

                        PropertyDescriptor pd = BeanUtils.findPropertyForMethod(method);
                        DistributedResourceAttribute attribute = resource.getAttribute(pd.getName());
                        // 属性与目标对象均非空时才更新
                        if (attribute != null && targetObject != null) {
                            // The target's setter is not called directly: the argument is
                            // converted to a String and handed to the update service with the
                            // attribute and target.
                            resourceUpdateService.updateResource(attribute, targetObject,
                                StringConverter.convertObjectToString(args[0]));
                            logContext.setDataId(attribute.buildDataId());
                            logContext.setResultCode("00");
                        } else {
                            DistributedResourceLogger.log_monitor.warn("目标对象或目标属性为空, 跳过更新, 方法名:" + methodName);
                            logContext.setDataId(ObjectNameBuilder.buildDataId(resource));
                            // The code 05 marks a skipped update, for a setter whose property is
                            // not a registered attribute or a missing target.
                            logContext.setResultCode("05");
                        }
                    } catch (Throwable e) {
                        logContext.setResultCode("03");
                        throw e;
                    } finally {
                        logContext.setEndTime(System.currentTimeMillis());
                        MetricsUtil.collectProcessSet(logContext);
                    }
                }
                return null;
            }

            // Any other method, such as DOperation methods, toString or equals, is invoked on
            // every target that has it publicly.
            List<Object> resultList = new ArrayList<Object>();

            for (Map.Entry<Object, DistributedResource> entry : resourceTargetMap.entrySet()) {
                Object targetObject = entry.getKey();
                Method targetMethod = findMethod(method, targetObject);
                if (targetMethod != null) {
                    resultList.add(targetMethod.invoke(targetObject, args));
                }
            }
            // Only the first collected result is returned. Results from the other targets are
            // discarded, and with no match the call returns null.
            return resultList.isEmpty() ? null : resultList.get(0);
        }

        /**
         * 在目标对象的类上查找与给定方法同名同参数的公共方法
         *
         * @param methodModel 被拦截的方法
         * @param object 目标对象
         * @return 找到的方法, 找不到时为null
         */
        private Method findMethod(Method methodModel, Object object) {
            Class<?> clazz = object.getClass();
            String name = methodModel.getName();
            Class<?>[] paramTypes = methodModel.getParameterTypes();

            try {
                // getMethod finds public methods only, inherited ones included. A protected method
                // such as finalize therefore raises NoSuchMethodException, which the branch below
                // logs only as a warning.
                return clazz.getMethod(name, paramTypes);
            } catch (Exception e) {
                if ("finalize".equals(name) && e instanceof NoSuchMethodException) {
                    DistributedResourceLogger.log_monitor.warn("获取不到finalize方法");
                } else {
                    DistributedResourceLogger.log_monitor.error("获取方法" + name + "时出错", e);
                }
                // A missing method is logged rather than thrown, so the callers just skip this
                // target.
                return null;
            }
        }

        public Object getImplementation() {
            return implementation;
        }

        public void setImplementation(Object implementation) {
            this.implementation = implementation;
        }

    }

}
