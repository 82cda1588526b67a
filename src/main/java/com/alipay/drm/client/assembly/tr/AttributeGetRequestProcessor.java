/*
 * Serves TR reads of an attribute's current value. The processor looks up the attributes
 * registered for the request's data id and reads the first one through its getter on the
 * resource's implementation. It turns that value into a string, and a non-blank global value from
 * the policy executor replaces it. The string is written to the response. Every call fills a
 * ProcessLogContext with channel TR, data id, result code and timing, and MetricsUtil collects it
 * whether the read succeeds or fails.
 */
package com.alipay.drm.client.assembly.tr;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logger.ProcessLogContext;
import com.alipay.drm.client.policy.DrmPolicyExecutor;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.drm.client.util.StringConverter;
import com.alipay.drm.client.logger.constants.LoggerConstants;
import com.taobao.remoting.RequestProcessor;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 属性查询请求处理器<br>
 * <li>根据请求中的dataId，在注册使用的DRM属性中找到目标属性，读取其当前值并返回
 *
 */
public class AttributeGetRequestProcessor extends
        AbstractDrmRequestProcessor<AttributeGetRequest> {

    /*
     * (non-Javadoc)
     * @see com.taobao.remoting.RequestProcessor#interest()
     */
    public Class<AttributeGetRequest> interest() {
        return AttributeGetRequest.class;
    }

    /*
     * (non-Javadoc)
     * @see com.alipay.drm.client.assembly.tr.AbstractDrmRequestProcessor#doHandleRequest(java.lang.Object, com.taobao.remoting.RequestProcessor.AppResponseOutput)
     */
    @Override
    protected void doHandleRequest(AttributeGetRequest appRequest,
                                   AppResponseOutput out) throws Exception {
        ProcessLogContext logContext = new ProcessLogContext();
        logContext.setStartTime(System.currentTimeMillis());
        logContext.setChannel("TR");
        try {
            String dataId = appRequest.getDataId();
            logContext.setDataId(dataId);
            List<DistributedResourceAttribute> attributes = DistributedResourceAttributeHolder
                    .getAttributeByDataId(dataId);
            // A missing or empty list becomes an error, which the catch below logs and rethrows
            // wrapped, so the caller never gets an empty answer.
            if (attributes == null || attributes.isEmpty()) {
                throw new RuntimeException(
                        "Can't find DRM attribute for dataId [" + dataId + "]");
            }
            // When several attributes share the data id, only the first is read.
            DistributedResourceAttribute attribute = attributes.get(0);
            // 调用反射获取属性当前值
            Object readValue = attribute.getReaderMethod().invoke(
                    attribute.getResource().getImplementation());
            // Saved first so the finally block restores the thread's loader even if conversion or
            // the global lookup throws.
            ClassLoader classLoader = null;
            String stringValue = null;
            try {
                classLoader = Thread.currentThread().getContextClassLoader();
                // 转换期间切换到属性实现类的类加载器
                Thread.currentThread().setContextClassLoader(
                        attribute.getResource().getImplementation().getClass().getClassLoader());
                // 先获取返回值
                stringValue = StringConverter.convertObjectToString(readValue);
                // 再查询全局值，存在则以全局值为准
                String globalReturn = DrmPolicyExecutor.executeGetGlobalValue(
                        attribute, dataId);
                // A blank global value leaves the bean's own value in place.
                if (StringUtils.isNotBlank(globalReturn)) {
                    stringValue = globalReturn;
                }
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }
            // 组织消息体
            out.write(stringValue);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
        } catch (Throwable e) {
            // Any Throwable ends here, a failed reflective call included. It sets the
            // request-error code and is rethrown as a RuntimeException.
            String errorMsg = "Read DRM attribute exception!";
            DrmLogger.log_monitor.error(errorMsg, e);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
            throw new RuntimeException(errorMsg, e);
        } finally {
            // Runs on both paths, so every request is timed and collected.
            logContext.setEndTime(System.currentTimeMillis());
            MetricsUtil.collectProcessGet(logContext);
        }
    }

}
