/*
 * An update policy that applies the value at once by calling the resource's update method on the
 * target through reflection. When there is no update method, it logs and returns without changing
 * anything. Otherwise it converts the string to the writer method's parameter type and invokes the
 * update method with the attribute name and the converted value. Any failure is logged with the
 * resource, attribute and value, and rethrown as a RuntimeException.
 */
package com.alipay.sofa.service.rum.policy.update;

import com.alipay.drm.client.util.StringConverter;
import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;
import com.alipay.sofa.service.rum.policy.ResourceUpdatePolicy;

import java.lang.reflect.Method;

/**
 * 默认策略，立即更新
 */
public class DefaultResourceUpdatePolicy implements ResourceUpdatePolicy, DistributedResourceLogger {
    
    
    @Override
    public void updateResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value) {
        try {
            // The update method belongs to the resource, not to the attribute, so one method
            // serves every attribute of that resource.
            Method updateMethod = resourceAttribute.getResource().getUpdateMethod();
            if (updateMethod == null) {
                if (log_monitor.isInfoEnabled()) {
                    log_monitor.info("执行资源更新取消,资源[" + resourceAttribute.getResource().getId() + "]没有设置资源更新方法");
                }
                return;
            }
            
            // The target type comes from the first parameter of the attribute's writer method, so
            // that method must declare at least one parameter.
            Object realValue = StringConverter.convertObjectFromString(resourceAttribute.getWriterMethod().getParameterTypes()[0], value);
            // The update method must accept two arguments in this order: the attribute name, then
            // the converted value.
            updateMethod.invoke(realTarget, resourceAttribute.getAttrName(), realValue);
            if (log_monitor.isInfoEnabled()) {
                log_monitor.info("updateResource class:" + realTarget.getClass().getName() + ", attr:" + resourceAttribute.getAttrName() + ", value:" + value);
            }
            
        } catch (Exception e) {
            log_monitor.error("执行资源更新异常,资源[" + resourceAttribute.getResource().getId() + "],属性["
                    + resourceAttribute.getAttrName() + "],目标值[" + value + "]", e);
            throw new RuntimeException("执行资源更新异常", e);
        }
    }

}
