/*
 * Turns client log contexts into Lookout metrics and exposes subscriber maps to the registry. Each
 * collect method copies fields of a context into a tag map, derives an id from one of the static
 * parent ids, and updates the count counter, the time timer and, for any result other than
 * success, the fail counter on the mixin metric for that id. The register methods only install
 * callbacks, so the subscriber maps are read later, whenever the registry collects, not at
 * registration.
 */
package com.alipay.drm.client.util;

import com.alipay.config.client.Subscriber;
import com.alipay.drm.client.logger.HeartbeatLogContext;
import com.alipay.drm.client.logger.HttpLogContext;
import com.alipay.drm.client.logger.ProcessLogContext;
import com.alipay.lookout.api.DistributionSummary;
import com.alipay.lookout.api.Gauge;
import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.composite.MixinMetric;
import com.alipay.lookout.api.info.Info;
import com.alipay.drm.client.logger.constants.LoggerConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 辅助上报lookout指标类
 * 
 */
public class MetricsUtil {

    /**
     * Parent ids. Each collect call derives a tagged id, giving one series per tag combination.
     */
    private static final Id   HTTP_STATS_ID                = Lookout.registry()
                                                                       .createId(
                                                                           "drm.http.stats");

    /**
     * Heartbeat parent id, tagged with zone and url in collectHeartbeatRequest.
     */
    private static final Id   HEARTBEAT_STATS_ID           = Lookout
                                                               .registry()
                                                               .createId(
                                                                   "drm.heartbeat.stats");

    /**
     * Parent id for attribute set processing, used only through collectProcessSet.
     */
    private static final Id   PROCESS_SET                  = Lookout.registry().createId(
                                                                   "drm.process.set");

    /**
     * Parent id for attribute reads; AttributeGetRequestProcessor reaches it through
     * collectProcessGet in its finally block, once per request.
     */
    private static final Id   PROCESS_GET                  = Lookout.registry().createId(
                                                                   "drm.process.get");

    /**
     * Plain names rather than Ids: the register methods create the ids from them on each call.
     */
    private static final String SUBSCRIBER_CONFREG_SIZE = "drm.subscriber.confreg.size";

    private static final String SUBSCRIBER_CONFREG_INFO = "drm.subscriber.confreg.info";

    private static final String SUBSCRIBER_ZDRMDATA_SIZE = "drm.subscriber.zdrmdata.size";

    private static final String SUBSCRIBER_ZDRMDATA_INFO = "drm.subscriber.zdrmdata.info";

    /**
     * Tag keys follow; their values come from the log contexts, with null replaced by an empty
     * string.
     */
    private static final String METRIC_ZONE_NAME           = "zone";

    private static final String METRIC_URL_NAME            = "url";

    private static final String METRIC_DATA_ID_NAME        = "data_id";

    /**
     * Metric names inside a mixin: count is incremented once per collect call, time records the
     * elapsed milliseconds, fail counts non-success results.
     */
    private static final String METRIC_COUNT_NAME          = "count";

    private static final String METRIC_TIME_NAME           = "time";

    private static final String METRIC_FAIL_NAME           = "fail";

    /**
     * Distribution name, used only for heartbeat results carrying the non-sync code.
     */
    private static final String METRIC_NONSYNC_COUNT       = "nonsync.count";

    private static final String METRIC_CHANNEL_NAME        = "channel";

    private static final String METRIC_SERVER_NAME         = "server";

    private static final String EMPTY_STRING               = "";

    /**
     * The gauge and info read the passed map on every collection. Pass the live map that is
     * updated, not a snapshot. keySet is the map's own key view.
     */
    public static void registerConfregSubscriber(final Map<String, Subscriber> subscribers) {
        Id confregSizeId = Lookout.registry().createId(SUBSCRIBER_CONFREG_SIZE);
        Lookout.registry().gauge(confregSizeId, new Gauge<Integer>() {
            @Override
            public Integer value() {
                // Evaluated on each poll of the gauge, so it reflects entries added or removed
                // after registration.
                return subscribers.size();
            }
        });
        Id confregInfoId = Lookout.registry().createId(SUBSCRIBER_CONFREG_INFO);
        Lookout.registry().info(confregInfoId, new Info<Set<String>>() {
            @Override
            public Set<String> value() {
                return subscribers.keySet();
            }
        });
    }

    /**
     * Same registration as for confreg subscribers, under the zdrmdata metric names.
     */
    public static void registerZdrmdataSubscriber(
                                                  final Map<String, com.alipay.drm.client.assembly.register.model.Subscriber> subscribers) {
        Id zdrmdataSizeId = Lookout.registry().createId(SUBSCRIBER_ZDRMDATA_SIZE);
        Lookout.registry().gauge(zdrmdataSizeId, new Gauge<Integer>() {
            @Override
            public Integer value() {
                return subscribers.size();
            }
        });
        Id zdrmdataInfoId = Lookout.registry().createId(SUBSCRIBER_ZDRMDATA_INFO);
        Lookout.registry().info(zdrmdataInfoId, new Info<Set<String>>() {
            @Override
            public Set<String> value() {
                return subscribers.keySet();
            }
        });
    }

    /**
     * Null zone or url becomes an empty tag value, so those calls share one series.
     */
    public static void collectHeartbeatRequest(HeartbeatLogContext heartbeatLogContext) {
        // Capacity matches the two tags put below.
        Map<String, String> tags = new HashMap<>(2);
        tags.put(METRIC_ZONE_NAME, emptyIfNull(heartbeatLogContext.getZone()));
        tags.put(METRIC_URL_NAME, emptyIfNull(heartbeatLogContext.getHeartBeatUrl()));
        Id id = HEARTBEAT_STATS_ID.withTags(tags);
        MixinMetric mixin = Lookout.registry().mixinMetric(id);
        mixin.counter(METRIC_COUNT_NAME).inc();
        // The context's elapsed request time is recorded as milliseconds, whatever value the
        // caller set.
        mixin.timer(METRIC_TIME_NAME).record(heartbeatLogContext.getElapsedTimeRequest(),
            TimeUnit.MILLISECONDS);
        // "00" is the only success code. Any other code, null included, counts as a failure.
        if (!LoggerConstants.RESULT_CODE_SUCCESS.equals(heartbeatLogContext.getResultCode())) {
            mixin.counter(METRIC_FAIL_NAME).inc();
        }
        // A "04" result is also counted as a failure above. It additionally records getDiffCount
        // in a distribution.
        if(LoggerConstants.RESULT_CODE_REQUEST_NONSYNC.equals(heartbeatLogContext.getResultCode())){
            // The summary is looked up by name on the same mixin, so non-sync samples share the
            // zone and url tags of that call.
            DistributionSummary nonSyncDS = mixin.distributionSummary(METRIC_NONSYNC_COUNT);
            nonSyncDS.record(heartbeatLogContext.getDiffCount());
        }
    }

    /**
     * Tagged by zone, url, dataId and responding server. Each distinct combination creates its own
     * series.
     */
    public static void collectHttpRequest(HttpLogContext httpLogContext) {
        Map<String, String> tags = new HashMap<>(4);
        tags.put(METRIC_ZONE_NAME, emptyIfNull(httpLogContext.getZone()));
        tags.put(METRIC_URL_NAME, emptyIfNull(httpLogContext.getZdrmdataRestUrl()));
        tags.put(METRIC_DATA_ID_NAME, emptyIfNull(httpLogContext.getDataId()));
        // The responding server comes from the HTTP Server header that HttpUtil records, so a
        // response without that header is tagged with an empty string.
        tags.put(METRIC_SERVER_NAME, emptyIfNull(httpLogContext.getResponseServer()));
        Id id = HTTP_STATS_ID.withTags(tags);
        MixinMetric mixin = Lookout.registry().mixinMetric(id);
        mixin.counter(METRIC_COUNT_NAME).inc();
        mixin.timer(METRIC_TIME_NAME).record(httpLogContext.getElapsedTime(),
            TimeUnit.MILLISECONDS);
        // Same success rule as heartbeats: the request-error code HttpUtil sets, or no code at
        // all, adds to fail.
        if (!LoggerConstants.RESULT_CODE_SUCCESS.equals(httpLogContext.getResultCode())) {
            mixin.counter(METRIC_FAIL_NAME).inc();
        }
    }

    public static void collectProcessSet(ProcessLogContext setLogContext) {
        // Adds to the drm.process.set series for the context's dataId and channel.
        collectProcessLog(setLogContext, PROCESS_SET);
    }

    public static void collectProcessGet(ProcessLogContext getLogContext) {
        // Called from AttributeGetRequestProcessor with channel "BOLT", so a read of dataId X
        // lands in drm.process.get tagged data_id=X, channel=BOLT.
        collectProcessLog(getLogContext, PROCESS_GET);
    }

    /**
     * Shared by set and get. Only the parent id differs, so both report the same count, time and
     * fail metrics.
     */
    private static void collectProcessLog(ProcessLogContext logContext, Id parentId) {
        Map<String, String> tags = new HashMap<>(2);
        tags.put(METRIC_DATA_ID_NAME, emptyIfNull(logContext.getDataId()));
        tags.put(METRIC_CHANNEL_NAME, emptyIfNull(logContext.getChannel()));
        Id id = parentId.withTags(tags);
        MixinMetric mixin = Lookout.registry().mixinMetric(id);
        mixin.counter(METRIC_COUNT_NAME).inc();
        // Elapsed time comes from the context; the get processor sets its end time just before
        // this call.
        mixin.timer(METRIC_TIME_NAME).record(logContext.getElapsedTime(), TimeUnit.MILLISECONDS);
        if (!LoggerConstants.RESULT_CODE_SUCCESS.equals(logContext.getResultCode())) {
            mixin.counter(METRIC_FAIL_NAME).inc();
        }
    }

    /**
     * Null tag values are replaced so every tag key is always present.
     */
    private static String emptyIfNull(String raw) {
        return raw == null ? EMPTY_STRING : raw;
    }
}
