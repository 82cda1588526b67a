/*
 * Extends the TR binding adapter with a static initializer that sets up RPC log files once, when
 * the class is first initialized. activateLogger creates an rpc directory under the configured
 * loggingRoot. It then attaches loggers for several TR and RPC categories, all sharing one
 * common-error appender. Other classes can read the public initialized flag to check that this
 * setup has run.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.slite.framework.AppConfigurationHolder;
import com.alipay.slite.util.DynamicLoggerUtil;
import com.alipay.sofa.rpc.integration.binding.tr.TrBindingAdapter;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * @Descrption: 定制化tr绑定适配扩展
 */
public class SliteTrBindingAdapter extends TrBindingAdapter {
    //初始化标签用于体现是否初始化
    public static final boolean initialized;

    static {
        try {
            activateLogger();
        } catch (IOException e) {
            LogLog.error("init rpc loggers error", e);
        }
        // The flag is set even when activateLogger threw an IOException, so it records that setup
        // was attempted, not that it succeeded.
        initialized = true;
    }

    //定制的日志处理机制
    private static void activateLogger() throws IOException {
        // 日志文件路径：loggingRoot/rpc
        String loggingRoot = AppConfigurationHolder.config.getPropertyValue("loggingRoot");
        //日志路径
        File loggingRootFile = new File(loggingRoot + File.separator + "rpc");
        // mkdirs also creates any missing parent directories, such as loggingRoot itself.
        if (!loggingRootFile.exists()) {
            loggingRootFile.mkdirs();
        }
        //错误文件配置输出
        WriterAppender errorAppender = DynamicLoggerUtil.initErrorAppender(loggingRootFile, "common-error");
        //TR连接池摘要配置
        DynamicLoggerUtil.initLogger(loggingRootFile, "TR-CONNECTION-POOL-DIGEST", "tr-connection-digest",
                errorAppender);
        //RPC服务注册配置
        DynamicLoggerUtil.initLogger(loggingRootFile, "RPC-REGISTRY", "rpc-registry", errorAppender);
        //RPC远程调用序列化
        DynamicLoggerUtil.initLogger(loggingRootFile, "com.alipay.sofa.rpc.remoting.tr.codec",
                "rpc-remoting-serialization", errorAppender);
        //TR远程调用整体日志
        DynamicLoggerUtil.initLogger(loggingRootFile, "com.taobao.remoting", "rpc-remoting", errorAppender);
        //TR默认整体日志
        DynamicLoggerUtil.initLogger(loggingRootFile, "com.taobao", "rpc-default", errorAppender);
    }
}
