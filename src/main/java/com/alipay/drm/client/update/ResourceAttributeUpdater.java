/*
 * Writes a new string value into the Java objects bound to a dataId. updateStringValueForDataId
 * finds every attribute for the dataId, updates each through updateStringValueForAttribute, then
 * records the acknowledged version via UpdateAckExecutor. updateStringValueForAttribute picks the
 * legacy path for dataIds containing ",version=1.0" and the policy-driven path otherwise, and
 * always reports a ProcessLogContext to MetricsUtil. The policy path ends in updateResource, which
 * converts the string and calls the setter between optional before- and after-update callbacks.
 */
package com.alipay.drm.client.update;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logger.ProcessLogContext;
import com.alipay.drm.client.policy.DrmPolicyExecutor;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.drm.client.util.StringConverter;
import com.alipay.drm.client.logger.constants.LoggerConstants;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ResourceAttributeUpdater {

    public static void updateResource(DistributedResourceAttribute attribute, String stringValue)
            throws Exception {
        // A missing writer is a hard error here, unlike the legacy path, which only sets a result
        // code.
        Method setter = attribute.getWriterMethod();
        if (setter == null) {
            throw new RuntimeException("Attribute " + attribute.getAttrName() + " has no setter");
        }
        Object target = attribute.getResource().getImplementation();
        // Assumes the writer declares at least one parameter; only the first parameter's type
        // drives conversion.
        Class<?> paramType = setter.getParameterTypes()[0];

        ClassLoader tcl = null;
        Object param = null;
        tcl = Thread.currentThread().getContextClassLoader();
        try {
            // Conversion and the calls run with the implementation's own class loader as context
            // loader; the caller's loader is restored in finally even if the setter throws.
            Thread.currentThread().setContextClassLoader(
                    attribute.getResource().getImplementation().getClass().getClassLoader());
            param = StringConverter.convertObjectFromString(paramType, stringValue);

            // Both callbacks receive the same two arguments: the attribute name and the converted
            // value, not the raw string.
            Object[] callbackParams = { attribute.getAttrName(), param };
            Method beforeUpdate = attribute.getResource().getBeforeUpdateMethod();
            // Callback failures are logged and swallowed, so a failing before-update hook does not
            // stop the setter; only a conversion or setter failure propagates.
            if (beforeUpdate != null) {
                try {
                    beforeUpdate.invoke(target, callbackParams);
                } catch (Exception e) {
                    DrmLogger.log_monitor.error("Execute before-update method ["
                                                + beforeUpdate.getName() + "] for attribute ["
                                                + attribute.getAttrName() + "] exception", e);
                }
            }
            setter.invoke(target, param);

            Method afterUpdate = attribute.getResource().getAfterUpdateMethod();
            if (afterUpdate != null) {
                try {
                    afterUpdate.invoke(target, callbackParams);
                } catch (Exception e) {
                    DrmLogger.log_monitor.error("Execute after-update method ["
                                                + afterUpdate.getName() + "] for attribute ["
                                                + attribute.getAttrName() + "] exception", e);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(tcl);
        }
    }


    public static void updateStringValueForDataId(String stringValue, String dataId, int remoteVersion, String channel)
            throws Exception {
        List<DistributedResourceAttribute> attributes = DistributedResourceAttributeHolder
            .getAttributeByDataId(dataId);
        if (attributes == null || attributes.isEmpty()) {
            DrmLogger.log_monitor.error("Can't find drm attribute for dataId: "
                     + dataId);
            return;
        }

        // Attributes are updated in order; the first one that throws stops the loop, leaves
        // earlier attributes already changed, and skips the ack below.
        for (DistributedResourceAttribute attr : attributes) {
            updateStringValueForAttribute(stringValue, dataId, attr, channel);
        }
        
        // Reached only when every attribute updated without an exception; a remoteVersion of -1
        // makes this call record nothing.
        UpdateAckExecutor.updateDrmAckVersion(dataId, remoteVersion);
    }


    public static void updateStringValueForAttribute(String stringValue, String dataId,
                                                     DistributedResourceAttribute attr, String channel) {
        ProcessLogContext logContext = new ProcessLogContext();
        try {
            logContext.setStartTime(System.currentTimeMillis());
            logContext.setChannel(channel);
            logContext.setDataId(dataId);
            // Example: a dataId containing ",version=1.0" goes to the setter-only legacy path; any
            // other dataId goes through DrmPolicyExecutor and the callbacks.
            if (StringUtils.contains(dataId, ",version=1.0")) {
                updateStringValueForAttributeV1(stringValue, dataId, attr, logContext);
            } else {
                updateStringValueForAttributeV3(stringValue, dataId, attr, logContext);
            }
        } finally {
            // Timing and metrics are recorded in finally, so failed updates are reported too, with
            // the result code the chosen path set before rethrowing.
            logContext.setEndTime(System.currentTimeMillis());
            MetricsUtil.collectProcessSet(logContext);
        }
    }


    private static void updateStringValueForAttributeV3(String stringValue, String dataId,
                                                        DistributedResourceAttribute attr,
                                                        ProcessLogContext logContext) {
        String attrName = attr.getAttrName();
        String app = attr.getResource() == null ? null : attr.getResource().getApp();
        try {
            // The setter receives what DrmPolicyExecutor.execute returns for the raw value, while
            // executeUpdateData gets the raw stringValue and runs only after the setter succeeded.
            updateResource(attr, DrmPolicyExecutor.execute(attr, stringValue, dataId));
            DrmPolicyExecutor.executeUpdateData(attr, stringValue, dataId);
            String msg = "Update drm attribute success! app = " + app + ", attribute = "
                         + attrName;
            DrmLogger.log_monitor.info(msg);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
        } catch (Exception e) {
            String msg = "Update drm attribute failed! app = " + app + ", attribute = "
                         + attrName;
            DrmLogger.log_monitor.error(msg, e);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
            // Rethrowing stops the loop in updateStringValueForDataId, so no ack is written.
            throw new RuntimeException(msg, e);
        }
    }


    private static void updateStringValueForAttributeV1(String stringValue, String dataId,
                                                        DistributedResourceAttribute attribute,
                                                        ProcessLogContext logContext) {
        String attrName = attribute.getAttrName();
        try {
            Method setter = attribute.getWriterMethod();
            // A missing writer is not a failure on this path: the result code is METHOD_NOT_FOUND
            // and the method returns normally, so the ack still proceeds.
            if (setter == null) {
                if (DrmLogger.log_monitor.isInfoEnabled()) {
                    DrmLogger.log_monitor.info(dataId
                                + " related drm attribute cannot be written, please add annotation on the setter function.");
                }
                logContext.setResultCode(LoggerConstants.RESULT_CODE_METHOD_NOT_FOUND);
                return;
            }
            Object target = attribute.getResource().getImplementation();
            Class<?> paramType = setter.getParameterTypes()[0];
            ClassLoader tcl = Thread.currentThread().getContextClassLoader();
            try {
                // Here the context loader comes from the implementation's superclass, not from the
                // implementation class as in updateResource.
                Thread.currentThread().setContextClassLoader(
                        attribute.getResource().getImplementation().getClass()
                                .getSuperclass().getClassLoader());
                // No policy call and no before/after callbacks run on this path; the converted
                // string goes straight to the setter.
                setter.invoke(target, StringConverter.convertObjectFromString(paramType, stringValue));
            } finally {
                Thread.currentThread().setContextClassLoader(tcl);
            }

            String msg = "Update drm attribute success! attribute = " + attrName;
            DrmLogger.log_monitor.info(msg);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
        } catch (Exception e) {
            String msg = "Update drm attribute failed! attribute = " + attrName;
            DrmLogger.log_monitor.error(msg, e);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
            throw new RuntimeException(msg, e);
        }
    }
}
