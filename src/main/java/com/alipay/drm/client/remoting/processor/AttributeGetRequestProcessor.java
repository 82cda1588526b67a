/*
 * Answers a remote read of a DRM attribute: it finds the attributes registered for the request's
 * dataId, reads the first one through its reader method, turns the value into a string and lets a
 * policy-supplied global value replace it. The context class loader is switched to the
 * implementation's loader around conversion and restored afterwards. Every call fills a
 * ProcessLogContext with channel BOLT, a result code and timings, and hands it to MetricsUtil
 * whether the read succeeds or fails.
 */
package com.alipay.drm.client.remoting.processor;

import com.alipay.drm.client.api.model.AttributeGetRequest;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logger.ProcessLogContext;
import com.alipay.drm.client.policy.DrmPolicyExecutor;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.drm.client.util.StringConverter;
import com.alipay.remoting.BizContext;
import com.alipay.drm.client.logger.constants.LoggerConstants;

import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

public class AttributeGetRequestProcessor extends AbstractAttributeProcessor<AttributeGetRequest> {

    @Override
    public Object doHandleRequest(BizContext bizCtx, AttributeGetRequest request) throws Exception {
        ProcessLogContext logContext = new ProcessLogContext();
        logContext.setStartTime(System.currentTimeMillis());
        logContext.setChannel("BOLT");
        try {
            String dataId = request.getDataId();
            logContext.setDataId(dataId);
            List<DistributedResourceAttribute> attributes = DistributedResourceAttributeHolder
                .getAttributeByDataId(dataId);
            if (attributes == null || attributes.isEmpty()) {
                throw new RuntimeException("Can't find DRM attribute for dataId [" + dataId + "]");
            }
            // Only the first attribute registered for the dataId is read; any others sharing the
            // dataId are ignored.
            DistributedResourceAttribute attribute = attributes.get(0);
            Object readValue = attribute.getReaderMethod().invoke(
                attribute.getResource().getImplementation());
            String stringValue = null;
            ClassLoader classLoader = null;
            try {
                // The previous loader is captured first so the finally block can put it back even
                // when conversion or the policy call throws.
                classLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(
                    attribute.getResource().getImplementation().getClass()
                        .getClassLoader());
                stringValue = StringConverter.convertObjectToString(readValue);
                // 试用策略，获取全局的值
                String globalStringValue = DrmPolicyExecutor.executeGetGlobalValue(attribute,
                    dataId);
                // A null or whitespace-only global value keeps the locally read string; any other
                // value wins, so the reply may differ from the field's current value.
                if (StringUtils.isNotBlank(globalStringValue)) {
                    stringValue = globalStringValue;
                }
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }
            logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
            return stringValue;
        } catch (Throwable t) {
            String msg = "Read DRM attribute exception!";
            DrmLogger.log_monitor.error(msg, t);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
            throw new RuntimeException(msg, t);
        } finally {
            logContext.setEndTime(System.currentTimeMillis());
            MetricsUtil.collectProcessGet(logContext);
        }
    }


    @Override
    public String interest() {
        return AttributeGetRequest.class.getName();
    }


    @Override
    public Executor getExecutor() {
        return executor;
    }

}
