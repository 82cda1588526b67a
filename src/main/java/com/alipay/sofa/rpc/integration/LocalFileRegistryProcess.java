/*
 * Runs a local-file publishing step after runtime processing, but only when the runtime holds at
 * least one component of type "service". One shared instance is created eagerly.
 * RpcRuntimeExtension injects the listener through setLocalRegistryListener, and this has to
 * happen before process runs, because process calls the listener directly. process passes that
 * listener a null event and then starts the non-daemon worker thread. The worker only sleeps in
 * five-minute steps, forever, so the JVM keeps running after the main thread ends.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.slite.extension.AfterProcessExtension;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * @Descrption:本地文件发布处理类
 */
public class LocalFileRegistryProcess implements AfterProcessExtension {
    private final static LocalFileRegistryProcess instance = new LocalFileRegistryProcess();
    private SofaRuntimeEventListener              localRegistryListener;

    private final Object    lock        = new Object(); //扫描线程的锁对象
    private Thread          worker      = null;        //业务扫描线程
    {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) { //进行自旋操作
                    try {
                        while (true) {
                            // An interrupt only breaks out of this inner loop. The outer loop then
                            // resumes sleeping, so interrupting the worker never ends it.
                            TimeUnit.MINUTES.sleep(5L); //5分钟休眠一次
                        }
                    } catch (InterruptedException e) { //捕获中断异常不进行处理
                    }
                }
            }
        }, "LocalFileRegistry-Process-Thread");
        worker.setDaemon(false);
    }

    private LocalFileRegistryProcess() {
    }

    public static LocalFileRegistryProcess getInstance() {
        return instance;
    }

    //此处进行本地文件发布处理的入口
    public void process(Object context) {
        // Holding the lock keeps concurrent process calls from publishing or starting the worker
        // at the same time.
        synchronized (lock) {
            if (null != worker) {
                SofaRuntimeContext sofaRuntimeContext = (SofaRuntimeContext) context;
                Collection<ComponentInfo> infos = sofaRuntimeContext.getComponentManager()
                    .getComponentInfosByType(new ComponentType("service"));
                if (!infos.isEmpty()) {
                    //进行本地文件发布操作
                    localRegistryListener.handleEvent(null);
                    //开启处理线程
                    worker.start();
                }
            }
        }
    }

    public SofaRuntimeEventListener getLocalRegistryListener() {
        return localRegistryListener;
    }

    public void setLocalRegistryListener(SofaRuntimeEventListener localRegistryListener) {
        this.localRegistryListener = localRegistryListener;
    }
}
