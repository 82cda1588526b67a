package com.alipay.sofa.rpc.addressing.sofarouter.cfs;

/**
 * The enum SofaRouterSuberEnum.
 */
public enum SofaRouterSuberEnum {

    // 固定DataId对应的订阅者
    DEFAULT_SUBER(0, "I am default group subscriber"),

    // 本机IP对应的dataId的订阅者
    USER_SUBER(1, "I am user group subscriber"),

    // 错误类型
    ERROR_SUBER(2, "Not a legal subscriber"),

    ;


    /**
     * The ids 0 to 2 are unique, and getBySubId relies on this to return the first match.
     */
    private int    subId;

    private String subDesc;

    /**
     * Instantiates a new Sofa router suber enum.
     *
     * @param subId the sub id
     * @param subDesc the sub desc
     */
    SofaRouterSuberEnum(int subId, String subDesc) {
        this.subId = subId;
        this.subDesc = subDesc;
    }

    /**
     * get sofa router suber enum
     *
     * @param subId the sub id
     * @return the sofa router suber enum
     */
    public static SofaRouterSuberEnum getBySubId(int subId) {
        // An id with no matching constant returns null, so callers must check for it.
        for (SofaRouterSuberEnum suberEnum : SofaRouterSuberEnum.values()) {
            if(subId == suberEnum.getSubId()) {
                return suberEnum;
            }
        }
        return null;
    }

    public int getSubId() {
        return subId;
    }

    public String getSubDesc() {
        return subDesc;
    }

    @Override
    public String toString() {
        return "SofaRouterSuberEnum{" +
                "subId=" + subId +
                ", subDesc='" + subDesc + '\'' +
                '}';
    }

}
