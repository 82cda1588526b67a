package com.alipay.sofa.rpc.addressing.sofarouter.component;

import com.alipay.common.tracer.TracerException;
import com.alipay.sofa.rpc.addressing.sofarouter.exception.SofaRouterException;
import com.alipay.sofa.rpc.addressing.sofarouter.exception.SofaRouterTargetURLsException;
import com.alipay.sofa.rpc.core.address.AddressInfo;

import java.util.List;

/**
 * @Description:  sofa-router gray group logic interface for sofa rpc
 */
public interface SOFARouterTraceService {

    /**
     * judge if sofa-router take effect
     * @return true or false
     */
    boolean isSofaRouterTakeEffect();

    /**
     * get group info from group Info and trace log info
     * @param appName current appName
     * @return  group1
     * @throws TracerException when the tracer context can't be got
     */
    String getSofaRouterGroup(String appName) throws TracerException;

    /**
     * get group urls information with zk or configserver urls
     * @param appName current appName
     * @param currGroupName current group name
     * @param targetServiceURLs zk or configserver provided url
     * @return group urls
     * @throws SofaRouterTargetURLsException exception while cover whole provided urls
     * @throws SofaRouterException sofa-router error
     */
    List<AddressInfo> getGroupAddress(String appName, String currGroupName, List<AddressInfo> targetServiceURLs)
                                                                                                                 throws SofaRouterTargetURLsException,
                                                                                                                 SofaRouterException;
}
