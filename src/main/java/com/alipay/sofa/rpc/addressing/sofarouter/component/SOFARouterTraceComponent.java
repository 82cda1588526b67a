/*
 * Chooses which provider addresses a call may use according to sofa-router groups, with all group
 * data read from the injected SOFARouterGroupService. isSofaRouterTakeEffect gates routing on a
 * config switch and on any groups being loaded. getSofaRouterGroup takes the group from the tracer
 * context or else from the local ip's root group, and stores what it finds back into the context.
 * getGroupAddress then narrows the provider list to that group, else to the stable default group,
 * else to addresses in no group, and throws when every address belongs to some group.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.component;

import com.alipay.common.tracer.TracerException;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.util.TracerContextUtil;
import com.alipay.sofa.rpc.addressing.sofarouter.exception.SofaRouterException;
import com.alipay.sofa.rpc.addressing.sofarouter.exception.SofaRouterTargetURLsException;
import com.alipay.sofa.rpc.addressing.sofarouter.model.SofaRouterGroupModel;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Singleton
public class SOFARouterTraceComponent implements SOFARouterTraceService {

    private final static Log loggerRoute = LogFactory.getLog("SOFA-ROUTER");

    /** config key switching sofa-router on or off */
    private static final String CONF_FUNC_NAME = "sofarouter";

    /** penetrate attribute key of the group in tracer context */
    private static final String CONF_GROUP_KEY = "group";

    /** configuration for sofa-router true/false */
    private static String  SOFA_ROUTER_OPEN = null;

    /**
     * Source of every group lookup; field injection means it is set only when the instance is
     * created by the injector.
     */
    @Inject
    private SOFARouterGroupService sofaRouterGroupService;

    /**
     * Determining if SOFA-Router takes effect, returns true is yes, or false is no;
     * @return
     */
    @Override
    public boolean isSofaRouterTakeEffect() {
        // The switch is static and read once: while unset or empty it is loaded from the
        // "sofarouter" property with "true" as default, and that value is reused afterwards by
        // every instance.
        if (Strings.isNullOrEmpty(SOFA_ROUTER_OPEN)) {
            SOFA_ROUTER_OPEN = ConfigUtil.getPropertyConfig(CONF_FUNC_NAME, "true");
        }
        // Only the text "false", in any letter case, turns routing off; any other value leaves it
        // on.
        if ("false".equalsIgnoreCase(SOFA_ROUTER_OPEN)) {
            return false;
        }

        // Routing is also off while neither user nor default groups are loaded.
        Map<String, SofaRouterGroupModel> sofaRouterGroupMap = sofaRouterGroupService.getSofaRouterGroupMap();
        if (sofaRouterGroupMap == null || sofaRouterGroupMap.size() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public String getSofaRouterGroup(String appName) throws TracerException {
        //1、get or judge tracer context's group
        RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        // Without a tracer context no group can be read or stored, so the call routes as
        // groupless.
        if (rpcLogContext == null) {
            loggerRoute.il(appName, "tracer context is null，sofa-router end,group=''");
            return "";
        }

        //2、if tracer context group not null ,return
        String groupDivided = rpcLogContext.getPenetrateAttribute(CONF_GROUP_KEY);
        // A group already in the context, such as one stored by step 3 earlier, is returned
        // unchanged, so later calls in that context keep the same group.
        if (!Strings.isNullOrEmpty(groupDivided)) {
            return groupDivided;
        }

        //3、judge local root ip in Group's rootIps
        String rootPureIp = NetworkAddressUtil.getLocalIP();
        // Only root ips are checked here, so a host listed just as a node ip gets no group; a null
        // result is treated like an empty one.
        groupDivided = sofaRouterGroupService.judgeInGroupConf(rootPureIp, false);
        if (!Strings.isNullOrEmpty(groupDivided)) {
            // Storing the group lets step 2 answer directly next time.
            TracerContextUtil.putPenetrateAttribute(CONF_GROUP_KEY, groupDivided);
            return groupDivided;
        }
        return "";
    }

    /**
     * 
     * @param appName
     * @param currGroupName current groupName in tracer context or judged groupName1,groupName2 etc.
     * @param targetServiceURLs  zk or configserver targetUrls
     * @return return url which in group or Default;And return null is error
     * @throws SofaRouterTargetURLsException specify group cover whole addresses, will throw exception
     * @throws SofaRouterException occur sofa-router exception
     */
    @Override
    public List<AddressInfo> getGroupAddress(String appName, String currGroupName,
                                             List<AddressInfo> targetServiceURLs)
                                                                                 throws SofaRouterTargetURLsException,
                                                                                 SofaRouterException {
        // Returns null, not an empty list, when there are no provider addresses.
        if (targetServiceURLs == null || targetServiceURLs.size() == 0) {
            loggerRoute.il(appName, "The size of targetServiceURLs(check configServer) is 0,groupName=["
                                    + currGroupName + "]");
            return null;
        }

        //specify group or Default
        if (!Strings.isNullOrEmpty(currGroupName)) {
            // An unknown group, or a group sharing no ip with the providers, falls through to the
            // stable default group.
            SofaRouterGroupModel currGroupModel = sofaRouterGroupService.getUserGroupModel(currGroupName);
            if (currGroupModel != null) {
                Set<String> ipSet = new HashSet<String>();
                // Root and node ips of the chosen group both qualify as targets.
                ipSet.addAll(currGroupModel.getRootGroupIpSet());
                ipSet.addAll(currGroupModel.getNodeGroupIpSet());

                List<AddressInfo> routeServiceURLs = intersection(appName, ipSet, targetServiceURLs);
                if (routeServiceURLs != null && routeServiceURLs.size() != 0) {
                    loggerRoute.il(appName, "targetServiceIpList and groupName=[" + currGroupName
                                            + "] intersection take effect!!!");
                    return routeServiceURLs;
                }
            }
        }

        //inject default group
        Set<String> defaultGroupSet = sofaRouterGroupService.getDefaultGroupAddrInfos();
        // For example providers [A, B, C] with no match in the current group and stable ips {C}
        // give [C].
        List<AddressInfo> intersectionStableURLs = intersection(appName, defaultGroupSet, targetServiceURLs);
        if (intersectionStableURLs != null && intersectionStableURLs.size() != 0) {
            loggerRoute.il(appName, "targetServiceIpList and default STABLE group intersection take effect!!! "
                                    + "And groupName=[" + currGroupName + "]");
            return intersectionStableURLs;
        }

        // With no stable match, addresses in any user group or the stable set are removed;
        // providers [A, B] with A in group g1 give [B].
        List<AddressInfo> targetAddrsDelGroup = deleteGroupAddr(appName, targetServiceURLs);
        if (targetAddrsDelGroup != null && targetAddrsDelGroup.size() != 0) {
            return targetAddrsDelGroup;
        }

        // Every address is grouped, so the exception lists each provider's groups, checked with
        // node ips included, for diagnosis.
        String excepString = getGroupsFromAddrInfos(appName, targetServiceURLs);
        throw new SofaRouterTargetURLsException("Current groupName=[" + currGroupName + "]." +
                                                "Your targetServiceURLs are all in specified group,please change targetServiceURLs."
                                                + "As follows:" + excepString);
    }

    /**
     * 
     * @param appName
     * @param targetServiceURLs  target urls to describe
     * @return  targetURL=ip1,knownGroups=g1,g2,;targetURL=ip2,knownGroups=g3,;
     */
    public String getGroupsFromAddrInfos(String appName, List<AddressInfo> targetServiceURLs) {
        // Builds one "targetURL=...,knownGroups=...;" part per non-null address, in list order.
        if (targetServiceURLs == null || targetServiceURLs.size() == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < targetServiceURLs.size(); i++) {
            AddressInfo addressInfo = targetServiceURLs.get(i);
            if (addressInfo == null) {
                continue;
            }

            String pureIp = addressInfo.getUrl();
            String knownGroups = sofaRouterGroupService.judgeInGroupConf(pureIp, true);
            stringBuilder.append("targetURL=" + pureIp + ",knownGroups=" + knownGroups + ";");
        }
        return stringBuilder.toString();
    }

    /**
     * 
     * @param appName
     * @param targetServiceURLs target urls
     * @return target urls which are in no group
     */
    public List<AddressInfo> deleteGroupAddr(String appName, List<AddressInfo> targetServiceURLs) {
        if (targetServiceURLs == null || targetServiceURLs.size() == 0) {
            return null;
        }

        // Works on a copy, so the caller's list is not modified.
        List<AddressInfo> delGroupAddr = new LinkedList<AddressInfo>(targetServiceURLs);
        Set<String> allGroupIpSet = sofaRouterGroupService.getAllGroupIps();

        // All group ips here include root and node ips of every user group and the stable default
        // ips.
        List<AddressInfo> intersectionAddrInfos = intersection(appName, allGroupIpSet, targetServiceURLs);
        // When no address is in any group, the whole copy is returned.
        if (intersectionAddrInfos == null || intersectionAddrInfos.size() == 0) {
            return delGroupAddr;
        }

        // The intersection holds the same objects taken from the input list, so exactly those
        // grouped entries are removed.
        delGroupAddr.removeAll(intersectionAddrInfos);
        return delGroupAddr;
    }

    /**
     * keep the target urls whose pure ip is in the group ip set
     * 
     * @param appName
     * @param groupPureSet  check sofarouter provided 
     * @param targetServiceURLs zookeeper,conf center provided 
     * @return all targetURLs which in specify group
     */
    public List<AddressInfo> intersection(String appName, Set<String> groupPureSet,
                                          List<AddressInfo> targetServiceURLs) {
        // Returns null for an empty group set or empty targets, but a possibly empty list
        // otherwise; callers test for both.
        if (groupPureSet == null || groupPureSet.size() == 0) {
            loggerRoute.il(appName, "groupPureSet.size() == 0,intersection is null");
            return null;
        }

        if (targetServiceURLs == null || targetServiceURLs.size() == 0) {
            return null;
        }

        List<AddressInfo> routeServiceURLs = new LinkedList<AddressInfo>();
        for (int i = 0; i < targetServiceURLs.size(); i++) {
            AddressInfo addressInfo = targetServiceURLs.get(i);
            if (addressInfo == null) {
                continue;
            }

            // An address matches only when its url string equals a group ip exactly, so a url
            // stored in another form is not matched.
            String pureIp = addressInfo.getUrl();
            if (Strings.isNullOrEmpty(pureIp)) {
                continue;
            }
            // Input order is kept; for example set {ip1} with targets [ip1, ip2, null] gives
            // [ip1].
            if (groupPureSet.contains(pureIp)) {
                routeServiceURLs.add(addressInfo);
            }
        }

        return routeServiceURLs;
    }

}
