/*
 * Converts the nested group map (group name to key to IP list) to and from JSON with fastjson.
 * Null or empty input gives an empty result in both directions.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.cfs;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type SofaRouter serializeToString and deserialize util.
 */
public class SofaRouterSerializeUtils {

    public static String serializeMapToString(Map<String, Map<String, List<String>>> groupsMap) {
        String serializedGroups = "";
        // Null and empty maps both become an empty string, and deserializeStringToMap turns that
        // string back into an empty map.
        if (groupsMap == null || groupsMap.size() == 0) {
            return serializedGroups;
        } else {
            // 将Map对象序列化为JSON格式
            serializedGroups = JSON.toJSONString(groupsMap);
            return serializedGroups;
        }
    }

    public static Map<String, Map<String, List<String>>> deserializeStringToMap(String serializedGroups)
            throws Throwable {
        Map<String, Map<String, List<String>>> groupsMap = new HashMap<>();
        if (serializedGroups == null || serializedGroups.length() == 0) {
            return groupsMap;
        } else {
            // 将JSON格式还原为Map对象
            groupsMap = (Map<String, Map<String, List<String>>>) JSON.parse(serializedGroups);
            return groupsMap;
        }
    }

}
