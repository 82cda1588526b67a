/*
 * Lists the policies a DRM attribute can run under, each pairing a lookup code with a readable
 * description, and offers lookups from a code to its description or to its constant, plus a map
 * from code to description.
 */
package com.alipay.drm.client.policy.constants;

import java.util.LinkedHashMap;
import java.util.Map;

public enum DrmPolicyEnum {

    DEFAULT("", "默认策略"),

    ROUTE_CLIENT("routeClient", "routeClient策略");

    private String code;
    private String desc;

    DrmPolicyEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Null or blank codes return null before the scan; otherwise the match is exact and untrimmed,
     * so "routeClient" finds its description but " routeClient" returns null.
     */
    public static String getByCode(String code) {
        if (code == null || "".equals(code.trim())) {
            return null;
        }
        for (DrmPolicyEnum drmPolicy : values()) {
            if (code.equals(drmPolicy.getCode())) {
                return drmPolicy.getDesc();
            }
        }
        return null;
    }

    public static DrmPolicyEnum getEnumByCode(String code) {
        if (code == null || "".equals(code.trim())) {
            return null;
        }
        for (DrmPolicyEnum drmPolicy : values()) {
            if (code.equals(drmPolicy.getCode())) {
                return drmPolicy;
            }
        }
        return null;
    }

    /**
     * LinkedHashMap keeps the entries in the order the constants are declared.
     */
    public static Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (DrmPolicyEnum l : DrmPolicyEnum.values()) {
            map.put(l.getCode(), l.getDesc());
        }
        return map;
    }
}
