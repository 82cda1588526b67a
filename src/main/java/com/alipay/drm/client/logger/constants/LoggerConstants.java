/*
 * Holds two groups of shared string codes. The first is two-digit result codes, from 00 for
 * success through 05 for a request method that does not exist. The second is upper-case channel
 * names: TR, BOLT, JMX, CONFREG, HEARTBEAT and BOOT. Nothing here has behaviour; other code
 * compares or logs these plain static values.
 */
package com.alipay.drm.client.logger.constants;

public class LoggerConstants {

    // 结果码信息
    /** 正常 */
    public static final String RESULT_CODE_SUCCESS             = "00";

    /** 非法区域 */
    public static final String RESULT_CODE_ILLEGAL_ZONE        = "01";

    /** 非法url */
    public static final String RESULT_CODE_ILLEGAL_URL         = "02";

    /** 请求失败 */
    public static final String RESULT_CODE_REQUEST_ERROR       = "03";

    /** 非同步请求 */
    public static final String RESULT_CODE_REQUEST_NONSYNC     = "04";

    /** 请求方法不存在 */
    public static final String RESULT_CODE_METHOD_NOT_FOUND    = "05";

    // 渠道类型
    /** TR渠道 */
    public static final String CHANNEL_TR                      = "TR";

    /** BOLT渠道 */
    public static final String CHANNEL_BOLT                    = "BOLT";

    /** JMX渠道 */
    public static final String CHANNEL_JMX                     = "JMX";

    /** CONFREG渠道 */
    public static final String CHANNEL_CONFREG                 = "CONFREG";

    /** Heartbeat 渠道 */
    public static final String CHANNEL_HEARTBEAT               = "HEARTBEAT";

    /** Boot 渠道 */
    public static final String CHANNEL_BOOT                    = "BOOT";
}
