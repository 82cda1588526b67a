/*
 * Holds process-wide static state for a client of the zdrmdata service: zone name, active profile,
 * credentials, and three address pools (REST base URLs, heartbeat endpoints, publish-server
 * endpoints). init runs once under the class lock. It reads system properties, then either fills
 * the pools from server lists handed to handleCloudServerList (cloud mode) or queries the config
 * registry directly and registers subscribers that replace the pools on every push. It ends by
 * starting a daemon heartbeat thread. Setters swap whole list references rather than editing lists
 * in place, and readers such as getUrl pick a random entry from whatever reference is current.
 */
package com.alipay.drm.client.data;

import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.client.work.BaseHttpClient;
import com.alipay.config.client.work.ServerAddress;
import com.alipay.config.client.work.ServerListManager;
import com.alipay.config.common.dataobject.NCommand;
import com.alipay.config.common.protocol.NSwizzle;
import com.alipay.drm.client.antcloud.CloudInit;
import com.alipay.drm.client.heartbeat.HeartbeatThread;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.SimpleJoiner;
import com.antcloud.antvip.client.RealServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * zdrmdata地址管理器
 *
 */
public class ZdrmdataAddressPool {

    /**
     * Used only to render the filtered server list for the info log in filterServerByDC.
     */
    private final static SimpleJoiner JOINER = SimpleJoiner.on(",");

    /** 所属机房 */
    private static String               drmClientZone                 = "";
    /**
     * Empty unless the profile system property is non-blank; only exposed through
     * getDrmActiveProfile.
     */
    private static String               drmActiveProfile              = "";
    /**
     * Decides which branch init takes; set in initSystemParam before that branch runs.
     */
    private static boolean                         antCloud                      = false;
    /**
     * Both this and antcloudDatacenter are read from system properties only in cloud mode; an
     * empty datacenter turns off filtering in filterServerByDC.
     */
    private static String                          antcloudInstanceId            = "";
    private static String               antcloudDatacenter            = "";

    /**
     * DRM客户端和服务端心跳端口
     */
    private static int                             heartbeatPort                 = 9870;
    /**
     * 服务端操作端口
     */
    private static int                             pubServerPort                 = 9880;
    /**
     * Set only from the system property, and only when its value starts with "http" in any case.
     * Once set, getUrl returns it and ignores every pool.
     */
    private static String               zdrmdataEnforceUrl;
    /**
     * Fallback consulted by getUrl only while addressPool is null or empty.
     */
    private static String               zdrmdataCompatibleUrl;
    private static String               localIp;
    /**
     * REST base URLs. It starts empty, so getUrl returns the compatible URL or null until a query,
     * push or cloud list fills it.
     */
    private static List<String>         addressPool                   = new ArrayList<String>();
    /**
     * In cloud mode entries look like "ip:port?query"; otherwise they hold whatever strings the
     * subscriber pushes.
     */
    private static List<String>                    heartbeatAddressPool          = new ArrayList<String>();
    /**
     * Mirrored into the remoting-layer server list by setServerAddressPool, which also recomputes
     * serverAvailable.
     */
    private static List<String>         serverAddressPool             = new ArrayList<String>();

    /**
     * Set only after every init step returns. If a step throws, it stays false, and a later init
     * call runs all steps again, including the subscriber registrations.
     */
    private static boolean              inited                        = false;

    /**
     * True while a list of data servers is known (setServerAddressPool), until a liveness check
     * fails.
     */
    private static boolean                         serverAvailable               = false;

    /**
     * Generated once when the class loads, so it identifies this class instance in the running
     * JVM.
     */
    private static String                          uuid                          = UUID.randomUUID().toString();

    /**
     * accessKey and secretKey stay null unless the matching system properties are non-blank.
     */
    private static String               accessKey;
    private static String               secretKey;
    /**
     * Defaults to 5 * 60 * 1000 = 300000; the property may replace it only when the value is all
     * digits.
     */
    private static long                            cacheTime                     = 5 * 60 * 1000;

    /**
     * Being synchronized static, concurrent callers run one at a time, and later callers return at
     * once once inited is true. Local IP and system parameters must come first, because antCloud
     * and the enforced URL are decided there.
     */
    public synchronized static void init() {
        if (inited) {
            return;
        }

        initLocalIp();

        initSystemParam();

        // Cloud mode gets addresses from server lists; only afterwards does initDefaultZone fill a
        // zone that is still blank.
        if (antCloud) {
            subscribeAddressFromAntVip();
            initDefaultZone();
        } else {
            // One synchronous pull fills the zone and pools at startup; the four subscriptions
            // then keep them current as the registry pushes changes.
            pullInfoFromConfreg();

            registerZoneNameSub();
            registerAddressSub();
            registerHeartbeatAddressSub();
            registerPubServerAddressSub();
        }

        // Starts even when every pool is still empty, so the heartbeat thread must cope with a
        // null getHeartbeatUrl.
        startHeartbeat();

        inited = true;
    }

    /**
     * Precedence is enforced URL, then a random pool entry, then the compatible URL, then null.
     * Example: no enforced URL and pool [a, b, c] gives nextInt(3) in 0..2, so each entry has a
     * one-in-three chance.
     */
    public static String getUrl() {
        if (StringUtils.isNotBlank(zdrmdataEnforceUrl)) {
            return zdrmdataEnforceUrl;
        }
        // read the pool once, it may be swapped by a subscriber meanwhile
        List<String> pool = addressPool;
        if (pool == null || pool.isEmpty()) {
            if (StringUtils.isNotBlank(zdrmdataCompatibleUrl)) {
                return zdrmdataCompatibleUrl;
            }
            return null;
        } else {
            Random random = new Random();
            int index = random.nextInt(pool.size());
            return pool.get(index);
        }
    }

    /**
     * Unlike getUrl, there is no enforced or fallback URL here; an empty or null pool yields null.
     * Reading the field once into a local keeps size and get on the same list if a subscriber
     * swaps it.
     */
    public static String getHeartbeatUrl() {
        List<String> pool = heartbeatAddressPool;
        if (pool == null || pool.isEmpty()) {
            return null;
        } else {
            Random random = new Random();
            int index = random.nextInt(pool.size());
            return pool.get(index);
        }
    }

    /**
     * The address comes from InetAddress.getLocalHost, so on a multi-homed host it is whichever
     * address that resolves to.
     */
    private static void initLocalIp() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            localIp = localhost.getHostAddress();
        } catch (UnknownHostException e) {
            localIp = "127.0.0.1";
        }
    }

    /**
     * Each property overrides its default only when non-blank. The two port properties are read
     * only in cloud mode, so outside it heartbeatPort and pubServerPort keep 9870 and 9880.
     */
    private static void initSystemParam() {
        String systemZdrmdataRestUrl = System.getProperty("com.alipay.zdrmdata.rest.url");
        if (systemZdrmdataRestUrl != null && systemZdrmdataRestUrl.toLowerCase().startsWith("http")) {
            zdrmdataEnforceUrl = systemZdrmdataRestUrl;
            DrmLogger.log_boot.warn("zdrmdata rest url was enforced set to: " + zdrmdataEnforceUrl);
        }

        String systemDrmClientZone = System.getProperty("com.alipay.ldc.zone");
        if (StringUtils.isNotBlank(systemDrmClientZone)) {
            drmClientZone = systemDrmClientZone;
            DrmLogger.log_boot.info("Init drm zone name from system param: " + systemDrmClientZone);
        }

        String systemDrmActiveProfile = System.getProperty("com.alipay.sofa.ddcs.profiles.active");
        if (StringUtils.isNotBlank(systemDrmActiveProfile)) {
            drmActiveProfile = systemDrmActiveProfile;
            DrmLogger.log_boot.info("Init drm active profile from system param: "
                                    + systemDrmActiveProfile);
        }

        String systemAccessKey = System.getProperty("com.antcloud.mw.access");
        if (StringUtils.isNotBlank(systemAccessKey)) {
            accessKey = systemAccessKey;
            DrmLogger.log_boot.info("Init access key from system param: " + systemAccessKey);
        }

        String systemSecretKey = System.getProperty("com.antcloud.mw.secret");
        if (StringUtils.isNotBlank(systemSecretKey)) {
            secretKey = systemSecretKey;
            // The secret's value is kept out of this log line, unlike the access key above.
            DrmLogger.log_boot.info("Init secretKey key from system param.");
        }

        String systemCacheTime = System.getProperty("com.antcloud.mw.auth.cache.time");
        // isNumeric rejects signs and decimal points, so "-1" or "300.5" leave the default in
        // place.
        if (StringUtils.isNotBlank(systemCacheTime) && StringUtils.isNumeric(systemCacheTime)) {
            cacheTime = Long.valueOf(systemCacheTime);
            DrmLogger.log_boot.info("Init cacheTime key from system param: " + systemCacheTime);
        }

        // equalsIgnoreCase returns false for a null argument, so a missing property means
        // non-cloud mode.
        antCloud = "shared".equalsIgnoreCase(System.getProperty("com.alipay.env"));
        if (antCloud) {
            String instanceId = System.getProperty("com.alipay.instanceid");
            if (StringUtils.isNotBlank(instanceId)) {
                DrmLogger.log_boot.info("Init instance id name from system param: " + instanceId);
                antcloudInstanceId = instanceId;
            }

            String datacenter = System.getProperty("com.alipay.ldc.datacenter");
            if (StringUtils.isNotBlank(datacenter)) {
                DrmLogger.log_boot.info("Init datacenter name from system param: " + datacenter);
                antcloudDatacenter = datacenter;
            }

            String configuredHeartbeatPort = System.getProperty("drm_heartbeat_port");
            // isNumeric passes digit strings beyond int range such as "99999999999". parseInt then
            // throws, the catch logs it, and the default port is kept.
            if (StringUtils.isNotBlank(configuredHeartbeatPort)
                && StringUtils.isNumeric(configuredHeartbeatPort)) {
                try {
                    heartbeatPort = Integer.parseInt(configuredHeartbeatPort);
                } catch (NumberFormatException e) {
                    DrmLogger.log_boot.warn("Set DRM heartbeat port " + configuredHeartbeatPort
                                            + " exception", e);
                }
            }

            String configuredPubServerPort = System.getProperty("drm_pub_server_port");
            if (StringUtils.isNotBlank(configuredPubServerPort)
                && StringUtils.isNumeric(configuredPubServerPort)) {
                try {
                    pubServerPort = Integer.parseInt(configuredPubServerPort);
                } catch (NumberFormatException e) {
                    DrmLogger.log_boot.warn("Set DRM pub server port " + configuredPubServerPort
                                            + " exception", e);
                }
            }
        }
    }

    /**
     * Makes three independent registry queries (zone, REST URLs, publish-server URLs), each in its
     * own try, so one failure does not stop the rest. All three are skipped when no registry URL
     * is known.
     */
    @SuppressWarnings("unchecked")
    private static void pullInfoFromConfreg() {
        // Stays empty when getConfregHttpUrl throws, which routes into the blank-URL branch below.
        String confregHttpUrl = "";
        try {
            confregHttpUrl = getConfregHttpUrl();
        } catch (Exception e) {
            DrmLogger.log_boot.error("Get confreg http url exception", e);
        }

        if (StringUtils.isBlank(confregHttpUrl)) {
            String msg = "Query confreg http url failed! ";
            DrmLogger.log_boot.error(msg);
        } else {
            try {
                BaseHttpClient client = BaseHttpClient.createHttpClient(confregHttpUrl);

                // The arguments are a data id and the group "DRM"; the reply is read as a list
                // whose entries may be plain strings or NSwizzle wrappers.
                NCommand command = new NCommand("queryPublishDatas",
                    new String[] { "com.alipay.drm.client.zone@DRM", "DRM" });

                List<Object> datumList = (List<Object>) client.getResponse(command);
                String zoneName = null;
                // Only values ending in "@DRM" count, with the suffix cut off. Example:
                // "ZONE_A@DRM" has length 10, minus 4 gives substring(0, 6) = "ZONE_A". The first
                // match stops the loop through the break below.
                for (Object datum : datumList) {
                    if (datum != null && datum instanceof String) {
                        String zoneNameString = (String) datum;
                        if (zoneNameString.endsWith("@DRM")) {
                            zoneName = zoneNameString.substring(0, zoneNameString.length()
                                                                   - "@DRM".length());
                        }
                    } else if (datum != null && datum instanceof NSwizzle) {
                        try {
                            Object actualData = ((NSwizzle) datum).extractNoZip();
                            if (actualData != null && actualData instanceof String) {
                                String zoneNameString = (String) actualData;
                                if (zoneNameString.endsWith("@DRM")) {
                                    zoneName = zoneNameString.substring(0, zoneNameString.length()
                                                                           - "@DRM".length());
                                }
                            }
                        } catch (Exception e) {
                            DrmLogger.log_boot.error("Extract drm zone name exception", e);
                        }
                    }

                    if (zoneName != null) {
                        break;
                    }
                }

                // A second command is tried only when no "@DRM" entry was found. Its answer is
                // accepted if non-blank after trim, but it is stored untrimmed.
                if (zoneName == null) {
                    BaseHttpClient getZoneNameClient = BaseHttpClient
                        .createHttpClient(confregHttpUrl);
                    NCommand getZoneNameCommand = new NCommand("getZoneName", new Object[0]);
                    Object response = getZoneNameClient.getResponse(getZoneNameCommand);
                    if (response != null && response instanceof String) {
                        String zoneNameString = (String) response;
                        if (!zoneNameString.trim().isEmpty()) {
                            zoneName = zoneNameString;
                        }
                    }
                }

                // When both lookups fail, the zone keeps its earlier value: the system property or
                // the empty default.
                if (zoneName != null) {
                    DrmLogger.log_boot.info("Query drm zone name success: " + zoneName);
                    setDrmClientZone(zoneName);
                } else {
                    String msg = "Query drm zone name empty";
                    DrmLogger.log_boot.error(msg);
                }
            } catch (Exception e) {
                String msg = "Query drm zone name exception，from httpUrl=" + confregHttpUrl;
                DrmLogger.log_boot.error(msg, e);
            }

            try {
                BaseHttpClient client = BaseHttpClient.createHttpClient(confregHttpUrl);

                NCommand command = new NCommand("queryPublishDatas",
                    new String[] { "com.alipay.zdrmdata.rest.url@DRM", "DRM" });

                List<Object> datumList = (List<Object>) client.getResponse(command);
                List<String> zdrmdataUrlList = new ArrayList<String>();
                // Strings are taken as-is, and NSwizzle entries are unpacked with extractNoZip.
                // Anything else, including null entries and unpack failures, is logged and
                // dropped.
                for (Object datum : datumList) {
                    if (datum != null && datum instanceof String) {
                        zdrmdataUrlList.add((String) datum);
                    } else if (datum != null && datum instanceof NSwizzle) {
                        try {
                            Object actualData = ((NSwizzle) datum).extractNoZip();
                            if (actualData instanceof String) {
                                zdrmdataUrlList.add((String) actualData);
                            } else {
                                DrmLogger.log_boot
                                    .error("Invalid type for zdrmdata address, actualData = "
                                           + actualData);
                            }
                        } catch (Exception e) {
                            DrmLogger.log_boot.error("Extract zdrmdata address exception", e);
                        }
                    } else {
                        DrmLogger.log_boot.error("Invalid type for zdrmdata address, datum="
                                                 + datum);
                    }
                }

                // An empty result leaves the current addressPool untouched; the publish-server
                // block below instead marks the server unavailable.
                if (zdrmdataUrlList.isEmpty()) {
                    DrmLogger.log_boot.error("Query zdrmdata address empty");
                } else {
                    StringBuilder sb = new StringBuilder(
                        "Query zdrmdata rest url pool from confreg:\n");
                    for (String url : zdrmdataUrlList) {
                        sb.append("  >>> ").append(url).append("\n");
                    }
                    // The collected list becomes the pool reference directly; no copy is made
                    // here.
                    setAddressPool(zdrmdataUrlList);
                    DrmLogger.log_boot.info(sb);
                }
            } catch (Exception e) {
                String msg = "Query zdrmdata address exception，from httpUrl=" + confregHttpUrl;
                DrmLogger.log_boot.error(msg, e);
            }

            try {
                BaseHttpClient client = BaseHttpClient.createHttpClient(confregHttpUrl);

                NCommand command = new NCommand("queryPublishDatas",
                    new String[] { "com.alipay.zdrmdata.pub.server.url@DRM", "DRM" });

                List<Object> datumList = (List<Object>) client.getResponse(command);
                List<String> zdrmdataServerUrlList = new ArrayList<String>();
                for (Object datum : datumList) {
                    if (datum != null && datum instanceof String) {
                        zdrmdataServerUrlList.add((String) datum);
                    } else if (datum != null && datum instanceof NSwizzle) {
                        try {
                            Object actualData = ((NSwizzle) datum).extractNoZip();
                            if (actualData instanceof String) {
                                zdrmdataServerUrlList.add((String) actualData);
                            } else {
                                DrmLogger.log_boot
                                    .error("Invalid type for zdrmdata server address, actualData = "
                                           + actualData);
                            }
                        } catch (Exception e) {
                            DrmLogger.log_boot.error("Extract zdrmdata server address exception", e);
                        }
                    } else {
                        DrmLogger.log_boot.error("Invalid type for zdrmdata server address, datum="
                                                 + datum);
                    }
                }

                // An empty result marks the server unavailable, a list available again
                // (setServerAddressPool). An exception in this block leaves it as it was.
                if (zdrmdataServerUrlList.isEmpty()) {
                    DrmLogger.log_boot.error("Query zdrmdata server address empty");
                    serverAvailable = false;
                } else {
                    StringBuilder sb = new StringBuilder(
                        "Query zdrmdata server url pool from confreg:\n");
                    for (String url : zdrmdataServerUrlList) {
                        sb.append("  >>> ").append(url).append("\n");
                    }
                    setServerAddressPool(zdrmdataServerUrlList);
                    DrmLogger.log_boot.info(sb);
                }
            } catch (Exception e) {
                String msg = "Query zdrmdata address exception，from httpUrl=" + confregHttpUrl;
                DrmLogger.log_boot.error(msg, e);
            }
        }

    }

    /**
     * Uses only the first server the registry client's server list yields; returns null when the
     * list is empty.
     */
    private static String getConfregHttpUrl() {
        Iterator<ServerAddress> iterator = ServerListManager.getInstance(null).iterator();
        if (iterator.hasNext()) {
            ServerAddress serverAddress = iterator.next();
            return serverAddress.getHttpUrl();
        } else {
            return null;
        }
    }

    /**
     * Each push replaces addressPool wholesale. An empty or null push empties the pool, and getUrl
     * then falls back to the compatible URL.
     */
    private static void registerAddressSub() {
        DrmLogger.log_boot.info("Register subscriber for zdrmdata rest url...");
        String subscriberName = "Subscriber-com.alipay.zdrmdata.rest.url@DRM";
        SubscriberRegistration registration = new SubscriberRegistration(subscriberName,
            "com.alipay.zdrmdata.rest.url@DRM");
        registration.setGroup("DRM");
        final Subscriber subscriber = SubscriberRegistrar.register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {

            @Override
            public void handleData(String dataId, List<Object> datas) {
                StringBuilder sb = new StringBuilder(
                    "Receive zdrmdata rest url pool from configserver:\n");
                List<String> addressList = getAddressListFromDataList(datas, sb);
                setAddressPool(addressList);
                DrmLogger.log_monitor.info(sb);
            }
        });
    }

    /**
     * Every element must be a String, since each one is cast. A null dataList yields an empty
     * list. Each URL is also appended to sb so the caller can log the whole batch.
     */
    private static List<String> getAddressListFromDataList(List<Object> dataList, StringBuilder sb) {
        List<String> addressList = new ArrayList<String>();
        if (dataList != null) {
            for (Object obj : dataList) {
                String url = (String) obj;
                addressList.add(url);
                sb.append("  >>> ").append(url).append("\n");
            }
        }
        return addressList;
    }

    /**
     * Replaces the heartbeat pool on each push; an empty push leaves getHeartbeatUrl returning
     * null.
     */
    private static void registerHeartbeatAddressSub() {
        DrmLogger.log_boot.info("Register subscriber for zdrmdata heartbeat url...");
        String subscriberName = "Subscriber-com.alipay.zdrmdata.heartbeat.url@DRM";
        SubscriberRegistration registration = new SubscriberRegistration(subscriberName,
            "com.alipay.zdrmdata.heartbeat.url@DRM");
        registration.setGroup("DRM");
        final Subscriber subscriber = SubscriberRegistrar.register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {

            @Override
            public void handleData(String dataId, List<Object> datas) {
                StringBuilder sb = new StringBuilder(
                    "Receive zdrmdata heartbeat url pool from confreg:\n");
                List<String> addressList = getAddressListFromDataList(datas, sb);
                setHeartbeatAddressPool(addressList);
                DrmLogger.log_monitor.info(sb);
            }
        });
    }

    /**
     * Goes through setServerAddressPool, so a push also updates the remoting server list and sets
     * serverAvailable to whether the list is non-empty.
     */
    private static void registerPubServerAddressSub() {
        DrmLogger.log_boot.info("Register subscriber for zdrmdata server url...");
        String subscriberName = "Subscriber-com.alipay.zdrmdata.pub.server.url@DRM";
        SubscriberRegistration registration = new SubscriberRegistration(subscriberName,
            "com.alipay.zdrmdata.pub.server.url@DRM");
        registration.setGroup("DRM");
        final Subscriber subscriber = SubscriberRegistrar.register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {

            @Override
            public void handleData(String dataId, List<Object> datas) {
                StringBuilder sb = new StringBuilder(
                    "Receive zdrmdata server url pool from confreg:\n");
                List<String> addressList = getAddressListFromDataList(datas, sb);
                setServerAddressPool(addressList);
                DrmLogger.log_monitor.info(sb);
            }
        });
    }

    private static void registerZoneNameSub() {
        DrmLogger.log_boot.info("Register subscriber for drm zone name...");
        String subscriberName = "Subscriber-com.alipay.drm.client.zone@DRM";
        SubscriberRegistration registration = new SubscriberRegistration(subscriberName,
            "com.alipay.drm.client.zone@DRM");
        registration.setGroup("DRM");
        final Subscriber subscriber = SubscriberRegistrar.register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {

            @Override
            public void handleData(String dataId, List<Object> datas) {
                if (datas != null) {
                    for (Object data : datas) {
                        if (data != null && data instanceof String) {
                            String zoneNameString = (String) data;
                            if (zoneNameString.endsWith("@DRM")) {
                                String zoneName = zoneNameString.substring(0,
                                    zoneNameString.length() - "@DRM".length());
                                DrmLogger.log_monitor
                                    .info("Receive drm zone name from configserver: " + zoneName);
                                setDrmClientZone(zoneName);
                            }
                        }
                    }
                }
            }
        });
    }

    private static void subscribeAddressFromAntVip() {
        CloudInit cloudInit = new CloudInit();
        cloudInit.subscribeAddressFromAntVip();
    }

    public static void handleCloudServerList(List<RealServer> realServerList, StringBuilder sb) {
        List<String> httpUrlList = new ArrayList<String>();
        List<String> heartbeatUrlList = new ArrayList<String>();
        List<String> serverUrlList = new ArrayList<String>();
        List<RealServer> filteredServers = filterServerByDC(realServerList);
        for (RealServer realServer : filteredServers) {
            String url = "http://" + realServer.getIp() + ":" + realServer.getHealthCheckPort();
            String heartbeatUrl = realServer.getIp()
                                  + ":"
                                  + heartbeatPort
                                  + "?_SERIALIZETYPE=4&_CONNECTTIMEOUT=5000&_TIMEOUT=10000";
            String serverUrl = realServer.getIp()
                               + ":"
                               + pubServerPort
                               + "?_SERIALIZETYPE=hessian2&_CONNECTTIMEOUT=5000&_TIMEOUT=10000";
            sb.append("  >>> ").append(url).append("\n");
            httpUrlList.add(url);
            heartbeatUrlList.add(heartbeatUrl);
            serverUrlList.add(serverUrl);
        }
        // The three pools are swapped one after another, not atomically, so a reader may briefly
        // pair a new REST pool with the old heartbeat pool. An empty input empties all three and
        // clears serverAvailable.
        setAddressPool(httpUrlList);
        setHeartbeatAddressPool(heartbeatUrlList);
        setServerAddressPool(serverUrlList);
    }

    /**
     * Called only in cloud mode, after the system property had its chance to set the zone.
     */
    private static void initDefaultZone() {
        if (StringUtils.isBlank(drmClientZone)) {
            drmClientZone = "DEFAULT_ZONE";
            DrmLogger.log_boot.info("Init drm zone name to default: DEFAULT_ZONE");
        }
    }

    /**
     * Do nothing if data center of current application is empty.
     */
    private static List<RealServer> filterServerByDC(List<RealServer> sourceServers) {
        // A null or empty input gives Collections.emptyList, which is immutable; the lists built
        // from it in handleCloudServerList are new ArrayLists, so nothing writes to it.
        if (sourceServers == null || sourceServers.size() == 0) {
            return Collections.emptyList();
        }

        String currentDC = getAntcloudDatacenter();
        if (currentDC == null || currentDC.length() == 0) {
            return sourceServers;
        }

        List<RealServer> filteredServers = new LinkedList<RealServer>();
        for (RealServer server : sourceServers) {
            // The match ignores case. Servers whose data center is null never match, because
            // equalsIgnoreCase returns false for null.
            if (currentDC.equalsIgnoreCase(server.getDataCenter())) {
                filteredServers.add(server);
            }
        }

        // Returning the unfiltered list keeps the pools non-empty when no server carries the
        // current data center.
        if (filteredServers.isEmpty()) {
            DrmLogger
                .log_boot
                .warn(String
                    .format(
                        "The result is empty after filter DRM server list by data center. Maybe because of the server which from ANT VIP do not have data center field or not contain current data center. In order to running normally, will return all server list.Current data center = %s",
                        currentDC));
            return sourceServers;
        }

        // The guard skips building the joined string when info logging is off.
        if (DrmLogger.log_boot.isInfoEnabled()) {
            String filteredServerStr = JOINER.join(filteredServers);
            DrmLogger.log_boot.info(String.format(
                "Filter DRM server by data center success. Current data center = %s, Filtered result = %s", currentDC,
                filteredServerStr));
        }

        return filteredServers;
    }

    /**
     * Marked daemon so this thread alone does not keep the JVM from exiting.
     */
    private static void startHeartbeat() {
        Thread heartbeatThread = new HeartbeatThread();
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    /**
     * Stores the caller's list reference as-is, so later changes the caller makes to that list are
     * seen by getUrl.
     */
    public static void setAddressPool(List<String> addressPool) {
        ZdrmdataAddressPool.addressPool = addressPool;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<String> getServerAddressPool() {
        return serverAddressPool;
    }

    /**
     * Also passes the list to the remoting-layer ServerListManager, a different class from the
     * config client's ServerListManager used in getConfregHttpUrl. A null or empty list sets
     * serverAvailable to false.
     */
    public static void setServerAddressPool(List<String> serverAddressPool) {
        ZdrmdataAddressPool.serverAddressPool = serverAddressPool;
        com.alipay.drm.client.remoting.address.ServerListManager.getInstance().setServerAddress(serverAddressPool);
        serverAvailable = serverAddressPool != null && !serverAddressPool.isEmpty();
    }

    public static String getDrmClientZone() {
        return drmClientZone;
    }

    /**
     * No validation: null or blank values are stored as given.
     */
    public static void setDrmClientZone(String drmClientZone) {
        ZdrmdataAddressPool.drmClientZone = drmClientZone;
    }

    public static String getAntcloudDatacenter() {
        return antcloudDatacenter;
    }

    /**
     * Accepts only values starting with "http" in any case; null and other values are logged and
     * ignored, leaving any earlier compatible URL in place.
     */
    public static void setZdrmdataCompatibleUrl(String compatibleUrl) {
        if (compatibleUrl != null && compatibleUrl.toLowerCase().startsWith("http")) {
            DrmLogger.log_boot.info("zdrmdata compatible url was set to " + compatibleUrl);
            zdrmdataCompatibleUrl = compatibleUrl;
        } else {
            DrmLogger.log_boot.warn("Invalid format zdrmdata compatible url was ignored: "
                                    + compatibleUrl);
        }
    }

    /**
     * Replaces the heartbeat pool reference; getHeartbeatUrl reads whichever list is current.
     */
    public static void setHeartbeatAddressPool(List<String> heartbeatAddressPool) {
        ZdrmdataAddressPool.heartbeatAddressPool = heartbeatAddressPool;
    }

    public static String getDrmActiveProfile() {
        return drmActiveProfile;
    }

    public static String getLocalIp() {
        return localIp;
    }

    public static String getAntcloudInstanceId() {
        return antcloudInstanceId;
    }

    public static boolean isAntCloud() {
        return antCloud;
    }

    public static String getUuid() {
        return uuid;
    }

    public static boolean isServerAvailable() {
        return serverAvailable;
    }

    /**
     * Overrides the flag on its own; the next setServerAddressPool call recomputes it from the
     * list.
     */
    public static void setServerAvailable(boolean serverAvailable) {
        ZdrmdataAddressPool.serverAvailable = serverAvailable;
    }

    public static String getAccessKey() {
        return accessKey;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    /**
     * 300000 unless the system property overrode it during init.
     */
    public static long getCacheTime() {
        return cacheTime;
    }

    /**
     * True only after a full init run has returned.
     */
    public static boolean isInited() {
        return inited;
    }

}
