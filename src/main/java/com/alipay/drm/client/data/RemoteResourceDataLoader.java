/*
 * Fetches the latest value of an attribute over HTTP from the zdrmdata service. Both public
 * methods time the call in an HttpLogContext, delegate to doLoad, and in a finally block log the
 * context and report it to MetricsUtil, so every attempt is recorded even if an exception escapes.
 * doLoad adds the jar version, client IP, zone and instance id to the parameters. It stops early
 * with a result code when the zone or URL is missing, and otherwise queries the service and checks
 * the "@DRM" suffix. pullDrmValue also turns the recorded result code into a success flag and a
 * message.
 */
package com.alipay.drm.client.data;

import com.alipay.drm.client.api.model.DrmValueResult;
import com.alipay.drm.client.assembly.DrmValue;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logger.HttpLogContext;
import com.alipay.drm.client.util.HttpUtil;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.drm.client.logger.constants.LoggerConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 远程属性数据加载器<br>
 * 从Zdrmdata拉取属性的最新值<br>
 *
 */
public class RemoteResourceDataLoader {
    /**
     * 获取Zdrmdata提供的最新属性值<br>
     * @param params 请求参数
     * <li>1. zone，dataId，version 是标准部分</li> <li>2. 内部会给定
     * clientIp，instanceId</li> <li>3. jarVersion是当前drm客户端版本号</li>
     * @return 当前dataId最新的值
     */
    public static DrmValue loadDrmValue(Map<String, String> params) {
        // Created before the try block, so the finally block can always log it.
        HttpLogContext logContext = new HttpLogContext();
        try {
            logContext.setStartTime(System.currentTimeMillis());
            // doLoad adds keys to the caller's map: jarVersion, clientIp, instanceId and possibly
            // zone.
            return doLoad(params, logContext);
        } finally {
            logContext.setEndTime(System.currentTimeMillis());
            DrmLogger.log_http.info(logContext);
            // 收集调用信息
            MetricsUtil.collectHttpRequest(logContext);
        }
    }

    /**
     * 获取Zdrmdata提供的最新属性值<br>
     * 结果提供：
     * <li>1. 调用是否成功</li> <li>2. 详细错误码和错误信息</li> <li>3.
     * 属性值和版本号</li>
     *
     * @param dataId
     * @return 当前dataId的值以及调用结果
     */
    public static DrmValueResult pullDrmValue(String dataId) {
        HttpLogContext logContext = new HttpLogContext();
        Map<String, String> params = new HashMap<String, String>();
        // 组装属性
        params.put("dataId", dataId);
        // Version is always sent as "0" here; in loadDrmValue the caller supplies it.
        params.put("version", "0");
        try {
            logContext.setStartTime(System.currentTimeMillis());
            // 拉取数据地址
            ZdrmdataAddressPool.init();
            DrmValue value = doLoad(params, logContext);
            DrmValueResult result = new DrmValueResult();
            // The code is either one of doLoad's early-return codes or whatever queryDrmValue
            // recorded in the context.
            result.setResultCode(logContext.getResultCode());
            // After an early return, value is a freshly constructed DrmValue, so its version and
            // string keep their default values.
            result.setVersion(value.getVersion());
            result.setStringValue(value.getStringValue());
            if (StringUtils.equals(LoggerConstants.RESULT_CODE_SUCCESS, logContext.getResultCode())) {
                result.setSuccess(true);
                result.setResultMessage("Success");
            } else if (StringUtils.equals(LoggerConstants.RESULT_CODE_ILLEGAL_ZONE, logContext.getResultCode())) {
                result.setSuccess(false);
                result.setResultMessage("Zone name is empty");
            } else if (StringUtils.equals(LoggerConstants.RESULT_CODE_ILLEGAL_URL, logContext.getResultCode())) {
                result.setSuccess(false);
                result.setResultMessage("Zdrmdata rest url is empty");
            } else if (StringUtils.equals(LoggerConstants.RESULT_CODE_REQUEST_ERROR, logContext.getResultCode())) {
                result.setSuccess(false);
                result.setResultMessage("Request failed");
            } else {
                // Any code not matched above is reported as an unknown failure.
                result.setSuccess(false);
                result.setResultMessage("Unknown exception");
            }
            return result;
        } finally {
            logContext.setEndTime(System.currentTimeMillis());
            DrmLogger.log_http.info(logContext);
            MetricsUtil.collectHttpRequest(logContext);
        }
    }

    /**
     * 组装正确的请求参数,并发http请求<br>
     * 调用方需要传入的参数
     * <li>1. dataId：调用远程命令需要去定位的远程属性</li> <li>2.
     * version：属性当前的版本号</li> 不需要调用方传入的请求参数
     * <li>1. zone：当前服务部署的机房信息</li> <li>2.
     * instanceId：使用者的实例ID</li> <li>3. jarVersion，clientIp</li>
     *
     * @param params
     *            请求参数
     * @return DrmValue: http请求的响应结果；响应值不以@DRM结尾时版本号置为-1
     */
    private static DrmValue doLoad(Map<String, String> params,
                                   HttpLogContext logContext) {
        // 先放入jar版本号
        params.put("jarVersion", "3.7.11");
        // 地址也要先放入
        params.put("clientIp", ZdrmdataAddressPool.getLocalIp());

        // 记录请求的dataId和version，用于排查问题
        String version = params.get("version");
        // The requested dataId and version are recorded before any check, so even failed calls are
        // logged with them.
        logContext.setRequestVersion(version);
        String dataId = params.get("dataId");
        logContext.setDataId(dataId);

        // 组装zone
        String drmZone = ZdrmdataAddressPool.getDrmClientZone();
        // The pool's zone replaces any zone the caller passed; the caller's zone is used only when
        // the pool's zone is blank.
        if (StringUtils.isNotBlank(drmZone)) {
            params.put("zone", drmZone);
        }
        String zone = params.get("zone");
        // With no zone, no HTTP call is made. The result code becomes ILLEGAL_ZONE and an empty
        // DrmValue is returned.
        if (StringUtils.isBlank(zone)) {
            DrmLogger.log_monitor.error("Zone name is empty! ");
            logContext.setResultCode(LoggerConstants.RESULT_CODE_ILLEGAL_ZONE);
            return new DrmValue();
        }
        logContext.setZone(zone);

        // 获取实例ID
        String instanceId = ZdrmdataAddressPool.getAntcloudInstanceId();
        // Put into the map even when null; HashMap accepts null values.
        params.put("instanceId", instanceId);
        logContext.setInstanceId(instanceId);

        // 准备地址
        String zdrmdataRestUrl = ZdrmdataAddressPool.getUrl();
        // Only null is rejected here; an empty URL would still be used.
        if (zdrmdataRestUrl == null) {
            DrmLogger.log_monitor.error("zdrmdata rest url is empty! ");
            logContext.setResultCode(LoggerConstants.RESULT_CODE_ILLEGAL_URL);
            return new DrmValue();
        }
        logContext.setZdrmdataRestUrl(zdrmdataRestUrl);

        // 最终的queryDrmData URL
        zdrmdataRestUrl += "/queryDrmData.htm";

        // The final URL is the pool URL followed by "/queryDrmData.htm".
        DrmValue value = HttpUtil
                .queryDrmValue(zdrmdataRestUrl, params, logContext);

        // 去掉@DRM 后缀
        if (value.getVersion() > 0) {
            // Only positive versions are checked. For example, "abc@DRM" with version 5 becomes
            // "abc" and keeps version 5, while "abc" with version 5 keeps its text but gets
            // version -1. Versions of 0 or below pass through unchanged.
            String strValue = value.getStringValue();
            if (strValue != null && strValue.endsWith("@DRM")) {
                String v = strValue.substring(0, strValue.length()
                        - "@DRM".length());
                value.setStringValue(v);
            } else {
                value.setVersion(-1);
            }
        }

        // Recorded after the suffix check, so a missing marker shows up here as -1.
        logContext.setResponseVersion(String.valueOf(value.getVersion()));

        // 最终返回
        StringBuilder logStr = new StringBuilder();
        logStr.append("Query data from zdrmdata: ").append("version = ")
                .append(value.getVersion());
        logStr.append(", dataId = ").append(dataId);
        logStr.append(", value = ").append(value.getStringValue());

        // The full value, after the suffix check, is written to the monitor log at info level.
        DrmLogger.log_monitor.info(logStr.toString());
        return value;
    }

}
