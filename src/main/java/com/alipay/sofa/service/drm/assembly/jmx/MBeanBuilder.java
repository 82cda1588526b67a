/*
 * Turns a distributed resource's attribute and operation metadata into a RequiredModelMBean whose
 * managed resource is the resource's implementation object. createAndConfigureMBean drives the
 * build: getMBeanInfo rejects AOP proxies, then gathers attribute infos, operation infos and empty
 * constructor and notification arrays into a ModelMBeanInfoSupport. Readable and writable
 * attributes get getMethod and setMethod descriptor fields, and their accessors are also listed as
 * operations with getter or setter roles, which a model MBean needs to dispatch attribute access.
 * The populate hooks do nothing here, and the currency time limit helpers are not called from
 * inside this class.
 */
package com.alipay.sofa.service.drm.assembly.jmx;

import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.model.drm.DistributedResource;
import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;
import com.alipay.sofa.service.model.drm.DistributedResourceOperation;
import com.alipay.sofa.service.model.drm.DistributedResourceOperationParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Descriptor;
import javax.management.JMException;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import org.springframework.aop.support.AopUtils;

/**
 * MBean builder
 * 构建代理资源
 */
public class MBeanBuilder implements MBeanConstants, DistributedResourceLogger {
    /**
     * 构建代理资源
     * @param distributedResource 资源
     * @see #getMBeanInfo(DistributedResource)
     */
    public ModelMBean createAndConfigureMBean(DistributedResource distributedResource) {
        if (log_boot.isInfoEnabled()) {
            log_boot.info("构建MBean:" + distributedResource.getId());
        }
        // The target is read before the try so it can appear in the error message.
        Object target = distributedResource.getImplementation();
        try {
            // RequiredModelMBean accepts only the ObjectReference resource type. Any other type
            // throws InvalidTargetObjectTypeException, which the catch below wraps.
            ModelMBean mbean = new RequiredModelMBean();
            //获取MBeanInfo
            mbean.setModelMBeanInfo(getMBeanInfo(distributedResource));
            //使用管理资源
            mbean.setManagedResource(target, MR_TYPE_OBJECT_REFERENCE);
            return mbean;
        } catch (Exception ex) {
            // Every failure lands here, including the IllegalArgumentException from
            // checkManagedBean for proxies.
            throw new RuntimeException("分布式资源管理框架不能创建 ModelMBean对象，对于资源 [" + target
                    + "] ", ex);
        }
    }

    /**
     * 获取Mbean Info
     * @see #getAttributeInfo(DistributedResource)
     * @see #getOperationInfo(DistributedResource)
     * @see #getConstructorInfo(DistributedResource)
     * @see #getNotificationInfo(DistributedResource)
     */
    protected ModelMBeanInfo getMBeanInfo(DistributedResource distributedResource)
                                            throws JMException {
        //分布式资源类型
        Object target = distributedResource.getImplementation();
        // The implementation must be non-null. Its runtime class name becomes the MBean's class
        // name in the info.
        Class<?> targetClass = target.getClass();
        //检查资源
        checkManagedBean(target);

        // The constructor takes its arrays in the order attributes, constructors, operations,
        // notifications, which differs from the order of the getter calls' names in the
        // surrounding code.
        ModelMBeanInfo info = new ModelMBeanInfoSupport(targetClass.getName(), distributedResource.getDesc(),
            getAttributeInfo(distributedResource), getConstructorInfo(distributedResource),
            getOperationInfo(distributedResource), getNotificationInfo(distributedResource));

        // getMBeanDescriptor returns a copy, so changes only take effect through
        // setMBeanDescriptor.
        Descriptor desc = info.getMBeanDescriptor();
        populateMBeanDescriptor(desc, distributedResource);
        info.setMBeanDescriptor(desc);
        return info;
    }

    /**
     * 检查资源的合法性
     */
    protected void checkManagedBean(Object managedBean) throws IllegalArgumentException {
        // isAopProxy is true for both JDK dynamic proxies and CGLIB proxies made by Spring AOP.
        if (AopUtils.isAopProxy(managedBean)) {
            throw new IllegalArgumentException("分布式资源管理框架暂时不支持JDK 动态代理和CGLIB代理类型的资源");
        }
    }

    /**
     * Iterate through all attributes to build the array of ModelMBeanAttributeInfos.
     * @return The array of ModelMBeanAttributeInfos.
     */
    protected ModelMBeanAttributeInfo[] getAttributeInfo(DistributedResource distributedResource)
                                                                                                 throws JMException {
        // Each map key becomes the JMX attribute name, and attributes come out in the map's
        // iteration order. An empty map yields an empty array.
        List<ModelMBeanAttributeInfo> infos = new ArrayList<ModelMBeanAttributeInfo>();
        Map<String, DistributedResourceAttribute> attributes = distributedResource.getAttributes();
        Set<Map.Entry<String, DistributedResourceAttribute>> attrEntrySet = attributes.entrySet();
        for (Iterator<Map.Entry<String, DistributedResourceAttribute>> iterator = attrEntrySet
            .iterator(); iterator.hasNext();) {
            Map.Entry<String, DistributedResourceAttribute> entry = iterator.next();
            String attrName = entry.getKey();
            DistributedResourceAttribute attribute = entry.getValue();
            // Either accessor may be null. ModelMBeanAttributeInfo derives the type and the
            // readable and writable flags from them, and throws IntrospectionException, a
            // JMException, when the two are inconsistent.
            Method getter = attribute.getReaderMethod();
            Method setter = attribute.getWriterMethod();
            //create ModelMBeanAttributeInfo
            ModelMBeanAttributeInfo info = new ModelMBeanAttributeInfo(attrName,
                attribute.getDesc(), getter, setter);
            // getDescriptor returns a copy, so the edited descriptor must be set back below.
            Descriptor desc = info.getDescriptor();
            // map the attribute to the getter and/or setter
            if (attribute.isRead()) {
                desc.setField(FIELD_GET_METHOD, getter.getName());
            }
            if (attribute.isWrite()) {
                desc.setField(FIELD_SET_METHOD, setter.getName());
            }
            populateAttributeDescriptor(desc, getter, setter);
            info.setDescriptor(desc);
            infos.add(info);
        }

        return infos.toArray(new ModelMBeanAttributeInfo[infos.size()]);
    }

    /**
     * Iterates through methods to build the ModelMBeanOperationInfo array.
     * @return ModelMBeanOperationInfo[] representing the operation meta data for the resource.
     */
    protected ModelMBeanOperationInfo[] getOperationInfo(DistributedResource distributedResource)
                                                                                                 throws JMException {
        List<ModelMBeanOperationInfo> infos = new ArrayList<ModelMBeanOperationInfo>();
        // attribute operation
        Collection<DistributedResourceAttribute> attributes = distributedResource.getAttributes()
            .values();
        for (DistributedResourceAttribute attribute : attributes) {
            // Accessor operations are added whenever the method exists, whatever isRead or isWrite
            // say. The getter operation takes its name from the method and its description from
            // getReadDesc.
            if (attribute.getReaderMethod() != null) {
                // create getter
                ModelMBeanOperationInfo info = new ModelMBeanOperationInfo(attribute.getReadDesc(),
                    attribute.getReaderMethod());
                Descriptor desc = info.getDescriptor();
                // JMX visibility runs from 1 to 4, and 4 marks these accessor operations as the
                // least visible.
                desc.setField(FIELD_ROLE, ROLE_GETTER);
                desc.setField(FIELD_VISIBILITY, ATTRIBUTE_OPERATION_VISIBILITY);
                info.setDescriptor(desc);
                infos.add(info);
            }
            if (attribute.getWriterMethod() != null) {
                // create setter
                String attrName = attribute.getAttrName();
                Method writer = attribute.getWriterMethod();

                // The setter signature is built by hand. For example setTimeout(int) on attribute
                // timeout yields operation setTimeout with one parameter named timeout of type
                // int, returning void. A writer with no parameters throws
                // ArrayIndexOutOfBoundsException here.
                MBeanParameterInfo[] parameterInfos = new MBeanParameterInfo[1];
                parameterInfos[0] = new MBeanParameterInfo(attrName, writer.getParameterTypes()[0]
                    .getName(), attribute.getDesc());
                ModelMBeanOperationInfo info = new ModelMBeanOperationInfo(writer.getName(),
                    attribute.getWriteDesc(), parameterInfos, writer.getReturnType().getName(),
                    ModelMBeanOperationInfo.UNKNOWN);
                Descriptor desc = info.getDescriptor();
                desc.setField(FIELD_ROLE, ROLE_SETTER);
                desc.setField(FIELD_VISIBILITY, ATTRIBUTE_OPERATION_VISIBILITY);
                info.setDescriptor(desc);
                infos.add(info);
            }
        }

        // others operation
        Collection<DistributedResourceOperation> operations = distributedResource.getOperations()
            .values();
        // Plain operations get neither a role nor a visibility field. Their parameter and return
        // types are given as Class.getName values, such as void for void.class.
        for (DistributedResourceOperation operation : operations) {
            DistributedResourceOperationParameter[] params = operation.getOperationParameters();
            MBeanParameterInfo[] parameterInfos = new MBeanParameterInfo[params.length];
            for (int k = 0; k < params.length; k++) {
                parameterInfos[k] = new MBeanParameterInfo(params[k].getName(), params[k].getType()
                    .getName(), params[k].getDesc());
            }

            ModelMBeanOperationInfo info = new ModelMBeanOperationInfo(operation.getName(),
                operation.getDesc(), parameterInfos, operation.getReturnType().getName(),
                ModelMBeanOperationInfo.UNKNOWN);
            infos.add(info);
        }

        return infos.toArray(new ModelMBeanOperationInfo[infos.size()]);
    }

    protected ModelMBeanConstructorInfo[] getConstructorInfo(DistributedResource distributedResource)
                                                                                                     throws JMException {
        // Always empty, so the MBean has no constructors.
        return new ModelMBeanConstructorInfo[0];
    }

    protected ModelMBeanNotificationInfo[] getNotificationInfo(
                                                               DistributedResource distributedResource)
                                                                                                       throws JMException {
        // Always empty, so the MBean declares no notifications.
        return new ModelMBeanNotificationInfo[0];
    }

    /**
     * Does nothing here; subclasses can override it to add attribute descriptor fields.
     */
    protected void populateAttributeDescriptor(Descriptor desc, Method getter, Method setter)
                                                                                             throws JMException {
    }

    /**
     * Does nothing here; subclasses can override it to add MBean-level descriptor fields.
     */
    protected void populateMBeanDescriptor(Descriptor desc, DistributedResource distributedResource)
                                                                                                    throws JMException {
    }

    /**
     * Applies the specified {@code currencyTimeLimit}, or the
     * {@link #getDefaultCurrencyTimeLimit() default currencyTimeLimit} if it is negative.
     * @param desc The descriptor where the currencyTimeLimit will be set.
     * @param currencyTimeLimit The currencyTimeLimit to use.
     */
    protected void applyCurrencyTimeLimit(Descriptor desc, int currencyTimeLimit) {
        // Tracing the branches: 30 stores "30", 0 stores Integer.MAX_VALUE as text, and any
        // negative value falls through to the default.
        if (currencyTimeLimit > 0) {
            desc.setField(FIELD_CURRENCY_TIME_LIMIT, Integer.toString(currencyTimeLimit));
        } else if (currencyTimeLimit == 0) {
            desc.setField(FIELD_CURRENCY_TIME_LIMIT, Integer.toString(Integer.MAX_VALUE));
        } else {
            // The currencyTimeLimit is negative -> apply the default.
            applyDefaultCurrencyTimeLimit(desc);
        }
    }

    /**
     * Apply the {@link #getDefaultCurrencyTimeLimit() default currencyTimeLimit}
     * to the descriptor if necessary.
     */
    protected final void applyDefaultCurrencyTimeLimit(Descriptor desc) {
        // With the default of 0 and no override, a negative limit stores "0". An explicit 0 stores
        // Integer.MAX_VALUE, so the two cases end up with different values.
        if (getDefaultCurrencyTimeLimit() != null) {
            desc.setField(FIELD_CURRENCY_TIME_LIMIT, getDefaultCurrencyTimeLimit().toString());
        }
    }

    private Integer defaultCurrencyTimeLimit = new Integer(0);

    /**
     * Return the default currency time limit to apply to modelMBean
     * resource descriptors.
     */
    protected Integer getDefaultCurrencyTimeLimit() {
        return defaultCurrencyTimeLimit;
    }
}
