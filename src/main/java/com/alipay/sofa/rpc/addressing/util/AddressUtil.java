/*
 * Static helpers that turn provider address strings into AddressInfo objects and read pieces back
 * out of them: the IP, the app_name parameter, and the weight, warm-up and host-machine settings.
 * parseUrlList2AddressInfos passes each string to parseUrl2AddressInfo, which splits scheme, host,
 * port-and-context and query, and reads the query through parseParams. Other helpers read the
 * params of built AddressInfo objects, filter them by the SofaConstants host-machine value, or
 * resolve a domain through the AntVip client. A second group edits the route record of the current
 * RpcLogContext, joining steps with '>' and swallowing any error. No state is kept between calls.
 */
package com.alipay.sofa.rpc.addressing.util;

import com.alipay.antvip.client.AntVipClient4CE;
import com.alipay.antvip.client.VipResolvedResult;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.util.SofaConstants;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * something for address such as host and port or url
 */
public class AddressUtil {

    private static final Log   LOGGER         = LogFactory.getLog(AddressUtil.class);
    // http protocol
    public static final String PROTOCOL       = "http://";
    // colon
    public static final String COLON          = ":";
    // route sign
    public static final String ROUTE_SEP      = ">";

    /**
     * get  real address from addressInfo url
     * @param url addressInfo url  may wid http:// or port or context
     * @return
     *  127.0.0.1:22400/com.alipay.xxx.TestService ==> 127.0.0.1
     *  http://127.0.0.1:22400/com.alipay.xxx.TestService ==> 127.0.0.1
     *  http://127.0.0.1 ==> 127.0.0.1
     */
    public static String getRealIP(String url) {

        if (url.startsWith(PROTOCOL)) {
            url = url.substring(PROTOCOL.length());
        }

        //maybe url is incldue like :22400/com.alipay.xxx.TestService
        int sub = url.contains(COLON) ? url.indexOf(COLON) : url.length();

        String ip = "";
        if (url.length() >= sub) {
            ip = url.substring(0, sub);
        }

        return ip;
    }

    /**
     * get appName from addressInfo params
     * @param addressInfos <code>AddressInfo</code>s  
     * app_name={{value}}
     * @return
     */
    public static String getAppNameFromAddressInfos(List<AddressInfo> addressInfos) {
        // Returns the first non-empty name not starting with '$'; if none qualifies, the value
        // from the last entry is returned, which may be empty or '$'-prefixed, and a null or empty
        // list gives "".
        String appName = "";
        if (addressInfos != null) {
            for (int i = 0; i < addressInfos.size(); i++) {
                AddressInfo addressInfo = addressInfos.get(i);
                appName = getAppNameFromAddressInfo(addressInfo);
                if (!Strings.isNullOrEmpty(appName) && !appName.startsWith("$")) {
                    return appName;
                } else {
                    continue;
                }
            }
            return appName;
        } else {
            return appName;
        }
    }

    /**
     * convert target rpc url to ip url
     * from 127.0.0.1:22000/com.example.TestService?_WEIGHT=200&app_name=demo
     * to   127.0.0.1
     * @param addresses
     * @return
     */
    public static List<String> getIPList(List<String> addresses) {

        List<String> result = new ArrayList<String>();

        if (addresses == null) {
            return result;
        }

        for (int i = 0; i < addresses.size(); i++) {

            String targetURL = addresses.get(i);

            String[] urlSectors = targetURL.split(":|\\?|&");
            if (urlSectors.length > 0) {
                targetURL = urlSectors[0];
                // Empty hosts and repeats are dropped while first-seen order is kept; a null list
                // gives an empty result.
                if (!Strings.isNullOrEmpty(targetURL) && !result.contains(targetURL)) {
                    result.add(targetURL);
                }
            }
        }

        return result;
    }

    /**
     * get appName from addressInfo params
     * @param addressInfo <code>AddressInfo</code>
     * @return
     */
    public static String getAppNameFromAddressInfo(AddressInfo addressInfo) {
        // Returns "" when the info or its params are null or empty, or when no app_name key is
        // present.
        String appName = "";
        if (addressInfo != null) {
            String params = addressInfo.getParams();
            if (!Strings.isNullOrEmpty(params)) {
                String key = "app_name=";
                int appIdx;
                if (params.startsWith(key)) {
                    appIdx = 0;
                } else {
                    // Matching "&app_name=" rather than the bare key skips keys that only end in
                    // app_name, and +1 steps past the '&'; a miss gives -1 + 1 = 0, which cannot
                    // be a real match because index 0 was tested above.
                    appIdx = params.indexOf('&' + key) + 1;
                    if (appIdx == 0) {
                        return appName;
                    }
                }
                if (appIdx < 0) {
                    return appName;
                }
                // The value runs to the next '&' or to the end: "_WEIGHT=200&app_name=demo&x=1"
                // gives appIdx 12, value start 21 and next '&' at 25, so "demo".
                int valueIdx = params.indexOf("&", appIdx + key.length());
                if (valueIdx < 0) {
                    appName = StringUtils.substring(params, appIdx + key.length());
                } else {
                    appName = StringUtils.substring(params, appIdx + key.length(), valueIdx);
                }
                return appName;
            } else {
                return appName;
            }
        } else {
            return appName;
        }
    }

    /**
     * create address obj by url and unique service name
     * @param address     provider url
     * @param serviceUniqueName unmique server name
     * @return
     */
    public static AddressInfo parseUrl2AddressInfo(String address, String serviceUniqueName) {
        // The one-argument overload always returns a new AddressInfo, so the name is always set on
        // it.
        AddressInfo addressInfo = parseUrl2AddressInfo(address);
        addressInfo.setServiceUniqueName(serviceUniqueName);
        return addressInfo;
    }

    public static AddressInfo parseUrl2AddressInfo(String address) {
        String protocol_removal_addr = address;
        String protocol = "";
        if (protocol_removal_addr.startsWith("http")) {
            int index = address.indexOf("://");
            protocol = address.substring(0, index + 3);
            protocol_removal_addr = address.substring(index + 3);
        }

        int index = protocol_removal_addr.lastIndexOf(':');
        AddressInfo info = new AddressInfo();
        if (index != -1) {
            String ip = protocol_removal_addr.substring(0, index);
            info.setUrl(ip);
            info.setProtocolUrl(protocol + ip);

            //port and params
            String portAndParams = protocol_removal_addr.substring(index + 1);
            index = portAndParams.indexOf('?');
            if (index != -1) {
                String port = portAndParams.substring(0, index);
                String params = portAndParams.substring(index + 1);
                info.setPortAndContextUrl(port);

                // An address ending in a bare '?' leaves params, weight, warm-up and host machine
                // unset.
                if (params.length() > 0) {
                    info.setParams(params);
                    Map<String, String> paramsMap = parseParams(params);

                    String weightStr = paramsMap.get("_WEIGHT");
                    if (!Strings.isNullOrEmpty(weightStr)) {
                        // A non-numeric _WEIGHT is not caught here, so NumberFormatException
                        // leaves this method; only the warm-up values below are guarded.
                        info.setWeight(Integer.parseInt(weightStr));
                    }

                    String warmWeightStr = paramsMap.get("_WARMUPWEIGHT");
                    String warmTimeStr = paramsMap.get("_WARMUPTIME");
                    String startTimeStr = paramsMap.get("startTime");
                    // Warm-up is turned on only when all three values are present and parse; the
                    // end time is startTime plus _WARMUPTIME in the same units, e.g. 1000 + 60000
                    // = 61000.
                    if (!Strings.isNullOrEmpty(warmWeightStr) && !Strings.isNullOrEmpty(warmTimeStr)
                        && !Strings.isNullOrEmpty(startTimeStr)) {
                        long startTime = 0;
                        try {
                            startTime = Long.parseLong(startTimeStr);
                            info.setWarmUpWeight(Integer.parseInt(warmWeightStr));
                            info.setWarmUpEndTime(startTime + (Integer.parseInt(warmTimeStr)));
                            info.setWarmingUp(true);
                        } catch (Exception e) {
                            // On a parse failure the error is logged and warming stays off, though
                            // a warm-up weight parsed before a later failing field is already set.
                            LOGGER.el(null, e, "server startTime is illegality，client-preheat is not enabled");
                        }
                    }

                    String hostMachine = paramsMap.get("_HOSTMACHINE");
                    if (!Strings.isNullOrEmpty(hostMachine)) {
                        info.setHostMachine(hostMachine);
                    }
                }
            } else {
                info.setPortAndContextUrl(portAndParams);
            }
        } else {
            // Without any colon the whole input, scheme included, becomes the ip (the url), and
            // the protocol url stays unset.
            info.setIp(address);
        }

        return info;
    }

    /**
     * Splits "k1=v1&k2=v2" into a map: a repeated key keeps its last value, "k=" maps to "", and
     * trailing text without '=' is dropped; a piece without '=' before a later pair joins that
     * pair's key, so "a&b=1" yields key "a&b".
     */
    static Map<String, String> parseParams(String params) {

        Map<String, String> map = new HashMap<String, String>();

        if (Strings.isNullOrEmpty(params)) {
            return map;
        }
        while (true) {
            String key, val;
            int ki = params.indexOf('=');
            if (ki >= 0) {
                key = params.substring(0, ki);
                params = params.substring(ki + 1);
            } else {
                break;
            }
            int vi = params.indexOf('&');
            if (vi >= 0) {
                val = params.substring(0, vi);
                map.put(key, val);
                params = params.substring(vi + 1);
            } else {
                val = params;
                map.put(key, val);
                break;
            }
        }
        return map;
    }

    /**
     * parse url to addressObj
     * @param addresses  Set url list
     * @param serviceUniqueName unique service name
     * @return
     */
    public static List<AddressInfo> parseUrlList2AddressInfos(List<String> addresses, String serviceUniqueName) {
        List<AddressInfo> addressList = new ArrayList<AddressInfo>();
        // A null list throws NullPointerException; order and duplicates are kept, one AddressInfo
        // per string.
        for (int i = 0; i < addresses.size(); i++) {
            String address = addresses.get(i);

            AddressInfo info = parseUrl2AddressInfo(address, serviceUniqueName);

            if (info != null) {
                addressList.add(info);
            }
        }
        return addressList;
    }

    /**
     * append traceMsg to the route record of the current rpc log context
     * @param traceMsg
     */
    public static void rpcHandlerTraceLog(String traceMsg) {
        try {
            // With no log context the call does nothing, and any exception, a failed cast
            // included, is swallowed and never reaches the caller.
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            if (rpcLogContext != null) {
                StringBuilder sb = new StringBuilder();
                String routeType = rpcLogContext.getRouteRecord();
                if (null == routeType) {
                    sb.append(traceMsg);
                } else {
                    // Steps are joined with '>', so record "A" plus message "B" becomes "A>B".
                    sb.append(routeType).append(ROUTE_SEP).append(traceMsg);
                }
                rpcLogContext.setRouteRecord(sb.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites only the newest step of the route record through replaceLastRoute; like
     * rpcHandlerTraceLog it does nothing without a log context and swallows errors.
     */
    public static void replaceRpcHandlerTraceLog(String traceMsg, String replaceMsg) {
        try {
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            if (rpcLogContext != null) {
                String routeRecord = rpcLogContext.getRouteRecord();
                rpcLogContext.setRouteRecord(replaceLastRoute(routeRecord, traceMsg, replaceMsg));
            }
        } catch (Exception e) {
        }
    }

    private static String replaceLastRoute(String routeRecord, String original, String replace) {
        StringBuilder sb = new StringBuilder();
        if (null == routeRecord) {
            // With no record yet, the replacement becomes the whole record.
            sb.append(replace);
        } else if (routeRecord.contains(ROUTE_SEP)) {
            int sepIndex = routeRecord.lastIndexOf(ROUTE_SEP);
            // The tail keeps its leading '>' and every occurrence of original in it is replaced,
            // so "A>B>C" with C to D gives "A>B>D" while earlier steps stay untouched.
            String substringAfter = routeRecord.substring(sepIndex);
            String substringBefore = routeRecord.substring(0, sepIndex);
            sb.append(substringBefore);
            sb.append(substringAfter.replace(original, replace));
        } else {
            // A single-step record is swapped only on an exact match, unlike the substring replace
            // above, so "CC" stays "CC" for original "C".
            if (routeRecord.equals(original)) {
                sb.append(replace);
            } else {
                sb.append(routeRecord);
            }
        }
        return sb.toString();
    }

    /**
     * 通过antvip客户端解析域名对应的地址
     */
    public static VipResolvedResult antvipProcess(String domainName) {
        // Returns null when no client instance exists or resolution throws, the error then being
        // logged, so callers must check for null.
        VipResolvedResult result = null;
        try {
            AntVipClient4CE client = AntVipClient4CE.getInstance();
            if (client != null) {
                result = client.vipResolved(domainName);
            }
        } catch (Exception e) {
            LOGGER.el(null, e, "resolve domain " + domainName + " failed");
        }
        return result;
    }

    public static List<AddressInfo> pickUpHostMachineAddresses(List<AddressInfo> addressInfos) {
        List<AddressInfo> addressList = new ArrayList<AddressInfo>();

        // With no host-machine value set the result is always empty; otherwise entries whose host
        // machine equals it are kept in order, entries without one never match, and a null list
        // throws NullPointerException.
        if (!Strings.isNullOrEmpty(SofaConstants.HOST_MACHINE_VALUE)) {
            for (AddressInfo addressInfo : addressInfos) {
                if (SofaConstants.HOST_MACHINE_VALUE.equals(addressInfo.getHostMachine())) {
                    addressList.add(addressInfo);
                }
            }
        }
        return addressList;
    }
}
