package com.alipay.sofa.rpc.log;

import com.alipay.sofa.rpc.core.util.ConfigUtil;

/**
 * Whether several applications are deployed in this process as one (multi-deploy mode): then the
 * container, not each application, starts the provider server. Setting rpc_multi_deploy.
 */
public class MultiDeployUtil {

    public static boolean isMultiDeploy() {
        return Boolean.parseBoolean(ConfigUtil.getPropertyConfig("rpc_multi_deploy", "false"));
    }
}
