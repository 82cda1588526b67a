/*
 * At class initialization, checks that the adapter's log setup has run.
 * SliteTrBindingAdapter.initialized is not a compile-time constant, so reading it first triggers
 * that class's static initializer.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.sofa.rpc.integration.binding.tr.TrBindingConverter;

import org.apache.log4j.helpers.LogLog;

/**
 * @Descrption: 日志绑定转换,保证每个容器按照自定义日志加载
 */
public class SliteTrBindingConverter extends TrBindingConverter {
    static {
        //如果没有初始化进行,打印日志信息
        if (!SliteTrBindingAdapter.initialized) {
            LogLog.error("SlitePublisherParser is not initialized, SOFA RPC's logs may not be initialized!");
        }
    }
}
