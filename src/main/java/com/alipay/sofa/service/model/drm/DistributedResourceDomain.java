package com.alipay.sofa.service.model.drm;

/**
 * 
 * 分布式资源命名空间
 * 
 */
public interface DistributedResourceDomain {
    /**
     * Domain的前缀
     */
    public static final String PREFIX         = "Alipay.";

    /**
     * 资金计算
     */
    public static final String ACCTRANS       = PREFIX + "Acctrans";

    /**
     * 账户核心
     */
    public static final String ACCORE         = PREFIX + "Accore";

    /**
     * 支付核心
     */
    public static final String PAYCORE        = PREFIX + "Paycore";

    /**
     * 清算核心
     */
    public static final String SETTLECORE     = PREFIX + "Settlecore";

    /**
     * 其他账户对账系统
     */
    public static final String RECON          = PREFIX + "Recon";

    /**
     * 产品核心,包括基金等
     */
    public static final String PRODTRANS      = PREFIX + "Prodtrans";

    /**
     * CIF
     */
    public static final String CIF            = PREFIX + "Cif";

    /**
     * 架构
     */
    public static final String ARCH           = PREFIX + "Arch";

    /**
     * 默认分布式资源命名空间
     */
    public static final String DEFAULT_DOMAIN = PREFIX + "SOFA";

    /**
     * sofa mvc
     */
    public static final String SOFA_MVC       = PREFIX + "SOFAMVC";
}
