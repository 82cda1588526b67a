/*
 * Singleton provider server that builds a bounded business thread pool, starts an RpcServer on the
 * app's TR port and registers every injected UserProcessor on it. All shared state lives in
 * DataStoreService under COMPONENT_NAME with the keys "_threadpool", "_server", "_works",
 * "_workermethods" and "_metadatas", so other components such as BoltProcessor can read it.
 * startServer stores the pool before the server starts, so the processors can find it. isStarted
 * is true only while "_server" is stored. Worker and metadata maps are read, changed and written
 * back inside synchronized methods.
 */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.remoting.RemotingServer;
import com.alipay.remoting.rpc.RpcServer;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.event.RpcEvent;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.taobao.remoting.util.NamedThreadFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * NIO风格的服务提供者
 */
@Singleton
public class NIOProviderServer implements ProviderServer {

    /**
     * Each pool setting has an old and a new property name, and both are passed to
     * getFrameworkOrAppProperty.
     */
    public static final String TR_MIN_POOLSIZE_OLD = "tr_min_pool_size";
    public static final String TR_MIN_POOLSIZE     = "rpc_min_pool_size_tr";
    public static final String TR_MAX_POOLSIZE_OLD = "tr_max_pool_size";
    public static final String TR_MAX_POOLSIZE     = "rpc_max_pool_size_tr";
    public static final String TR_QUEUE_SIZE_OLD   = "tr_queue_size";
    public static final String TR_QUEUE_SIZE       = "rpc_pool_queue_size_tr";
    /**
     * Used when a property is absent or cannot be parsed as an int.
     */
    public static final int    TR_MIN_DEFAULT_SIZE = 80;
    public static final int    TR_MAX_DEFAULT_SIZE = 400;
    public static final int    TR_QUEUE_DEFAULT_SIZE = 1000;
    private static final Log LOGGER = LogFactory.getLog(NIOProviderServer.class);

    /**
     * 用户注册的用户处理器
     */
    @Inject
    private final Set<UserProcessor>           processorSet  = new HashSet<UserProcessor>();

    @Inject
    private DataStoreService                   dataStoreService;

    /**
     * Passed to the property lookups and to the TR port lookup, so it must be set through
     * setAppName before startServer.
     */
    private String                             appName;

    /**
     * Order matters: the pool is created and stored first, then the server starts, then the
     * processors are registered, and only then is "_server" stored and SERVER_STARTED posted with
     * the pool. Any Throwable, including a bad pool configuration, is rethrown as
     * SofaRpcException.
     */
    public synchronized void startServer() throws SofaRpcException {
        try {
            initServer();
            RemotingServer server = new RpcServer(ConfigUtil.getTRServerPort(getAppName()));
            server.start(NetworkAddressUtil.getLocalBindIP());

            for (UserProcessor<?> processor : processorSet) {
                server.registerUserProcessor(processor);
            }
            // Storing "_server" is what makes isStarted return true and lets stopServer find the
            // server.
            dataStoreService.put(ProviderServer.COMPONENT_NAME, "_server", server);
            ThreadPoolExecutor threadPool = (ThreadPoolExecutor) dataStoreService.get(ProviderServer.COMPONENT_NAME,
                "_threadpool");
            RpcEvent rpcEvent = new RpcEvent(RpcEvent.Type.SERVER_STARTED, threadPool);
            SofaRuntimeAdapter.postEvent(rpcEvent);
        } catch (Throwable t) {
            throw new SofaRpcException(t.getMessage(), t);
        }
    }

    /**
     * 初始化服务端信息
     */
    private void initServer() {
        // The three sizes resolve the same way: a null property or a non-numeric value such as
        // "abc" (NumberFormatException) falls back to the default, so minProp "abc" gives minSize
        // 80.
        int minSize, maxSize, queueSize;
        String minProp = SofaRuntimeAdapter.getFrameworkOrAppProperty(appName, TR_MIN_POOLSIZE_OLD, TR_MIN_POOLSIZE, null);
        if (null == minProp) {
            minSize = TR_MIN_DEFAULT_SIZE;
        } else {
            try {
                minSize = Integer.parseInt(minProp);
            } catch (Exception e) {
                minSize = TR_MIN_DEFAULT_SIZE;
            }
        }
        String maxProp = SofaRuntimeAdapter.getFrameworkOrAppProperty(appName, TR_MAX_POOLSIZE_OLD, TR_MAX_POOLSIZE, null);
        if (null == maxProp) {
            maxSize = TR_MAX_DEFAULT_SIZE;
        } else {
            try {
                maxSize = Integer.parseInt(maxProp);
            } catch (Exception e) {
                maxSize = TR_MAX_DEFAULT_SIZE;
            }
        }
        String queueProp = SofaRuntimeAdapter.getFrameworkOrAppProperty(appName, TR_QUEUE_SIZE_OLD, TR_QUEUE_SIZE, null);
        if (null == queueProp) {
            queueSize = TR_QUEUE_DEFAULT_SIZE;
        } else {
            try {
                queueSize = Integer.parseInt(queueProp);
            } catch (Exception e) {
                queueSize = TR_QUEUE_DEFAULT_SIZE;
            }
        }
        // 初始化业务线程池
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(minSize, maxSize, DEFAULT_THREAD_ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(queueSize), new NamedThreadFactory("SofaBizProcessor"));
        // With the defaults, the pool runs 80 core threads, then queues up to 1000 tasks, and adds
        // threads up to 400 only once the queue is full. So 400 running plus 1000 queued tasks
        // fit, and the 1401st concurrent task is rejected by this handler. Threads above core size
        // time out after DEFAULT_THREAD_ALIVE_TIME seconds.
        threadPoolExecutor.setRejectedExecutionHandler(new SofaRejectedExecutionHandler(threadPoolExecutor));
        // Read back by startServer for the start event and by BoltProcessor.getExecutor.
        dataStoreService.put(ProviderServer.COMPONENT_NAME, "_threadpool", threadPoolExecutor);
    }

    /**
     * The server stops first so that no new requests are dispatched. shutdown then lets tasks
     * already queued finish. Absent entries are skipped, so a repeated call only logs.
     */
    public synchronized void stopServer() throws SofaRpcException {
        try {
            RemotingServer server = (RemotingServer) dataStoreService.get(ProviderServer.COMPONENT_NAME, "_server");
            if (server != null) {
                server.stop();
                dataStoreService.remove(ProviderServer.COMPONENT_NAME, "_server");
            }
            ThreadPoolExecutor threadPool = (ThreadPoolExecutor) dataStoreService.get(ProviderServer.COMPONENT_NAME,
                "_threadpool");
            if (threadPool != null) {
                threadPool.shutdown();
                dataStoreService.remove(ProviderServer.COMPONENT_NAME, "_threadpool");
            }
        } catch (Throwable t) {
            throw new SofaRpcException(LogCodes.getLog("02410"), t);
        }

        LOGGER.w("03402", new Object[] { ConfigUtil.getTRServerPort(getAppName()) });

    }

    public synchronized boolean isStarted() {
        return dataStoreService.get(ProviderServer.COMPONENT_NAME, "_server") != null;
    }

    @Override
    public synchronized void addWorker(String serviceName, Object rpcWorkers) {
        if (null == rpcWorkers) {
            // illArgsException always throws, so a null worker ends the call here.
            illArgsException(LogCodes.getLog("02101", new Object[] { serviceName }));
        }

        Map<String, Object> workers = (Map) dataStoreService.get(ProviderServer.COMPONENT_NAME, "_works");
        if (workers == null) {
            workers = new ConcurrentHashMap<String, Object>();
        }
        // The first registration for a name wins; a duplicate is logged and ignored.
        if (workers.containsKey(serviceName)) {
            LOGGER.e("02102", new Object[] { serviceName });
            return;
        }

        final Map<String, Method> publicMethods = new HashMap<String, Method>();
        // The key is the method name followed directly by its parameter type names, with no
        // separator: say(String) becomes "sayjava.lang.String". Overloads are therefore told apart
        // by parameter types, and inherited public methods such as those of Object are included.
        for (final Method m : rpcWorkers.getClass().getMethods()) {
            final StringBuilder mSigs = new StringBuilder();
            mSigs.append(m.getName());
            for (final Class<?> paramType : m.getParameterTypes()) {
                mSigs.append(paramType.getName());
            }
            publicMethods.put(mSigs.toString(), m);
        }

        Map<String, Map<String, Method>> workerMethods = (Map) dataStoreService.get(ProviderServer.COMPONENT_NAME,
            "_workermethods");
        if (workerMethods == null) {
            workerMethods = new ConcurrentHashMap<String, Map<String, Method>>();
        }
        // A method table left over from an earlier worker of the same name is replaced here.
        workerMethods.put(serviceName, publicMethods);

        workers.put(serviceName, rpcWorkers);
        // Both maps are written back, so maps created on first use become visible. They are
        // ConcurrentHashMaps, so the unsynchronized getWorker can read them while this runs.
        dataStoreService.put(ProviderServer.COMPONENT_NAME, "_works", workers);
        dataStoreService
            .put(ProviderServer.COMPONENT_NAME, "_workermethods", workerMethods);
    }

    /**
     * Returns null when no worker map exists yet or the name is not registered.
     */
    public Object getWorker(String serviceName) {
        Map<String, Object> workers = (Map) dataStoreService.get(ProviderServer.COMPONENT_NAME, "_works");
        if (workers == null) {
            return null;
        } else {
            return workers.get(serviceName);
        }
    }

    @Override
    public synchronized void removeWorker(String serviceName) {
        // Only the "_works" entry is removed; the "_workermethods" table for the name stays until
        // addWorker replaces it.
        Map<String, Object> workers = (Map) dataStoreService.get(ProviderServer.COMPONENT_NAME, "_works");
        if (workers != null) {
            workers.remove(serviceName);
        }
    }

    public void setMetadatas(Map<String, ServiceMetadata> metadatas) {
        // Replaces the whole stored map; later addMetadata and removeMetadata calls change this
        // same instance.
        dataStoreService.put(ProviderServer.COMPONENT_NAME, "_metadatas", metadatas);
    }

    @Override
    public synchronized void addMetadata(String serviceName, ServiceMetadata metadata) {
        Map<String, ServiceMetadata> metadatas = (Map) dataStoreService.get(ProviderServer.COMPONENT_NAME,
            "_metadatas");
        if (metadatas == null) {
            metadatas = new HashMap<String, ServiceMetadata>();
        }
        metadatas.put(serviceName, metadata);
        dataStoreService.put(ProviderServer.COMPONENT_NAME, "_metadatas", metadatas);
    }

    @Override
    public synchronized void removeMetadata(String serviceName, ServiceMetadata metadata) {
        // Removal is by serviceName only; the metadata argument is not used. When no map exists,
        // an empty one is stored.
        Map<String, ServiceMetadata> metadatas = (Map) dataStoreService.get(ProviderServer.COMPONENT_NAME,
            "_metadatas");
        if (metadatas == null) {
            metadatas = new HashMap<String, ServiceMetadata>();
        }
        metadatas.remove(serviceName);
        dataStoreService.put(ProviderServer.COMPONENT_NAME, "_metadatas", metadatas);
    }

    private void illArgsException(String info) {
        throw new IllegalArgumentException(info);
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Installed on the business pool, it logs the pool statistics and then throws, so the caller
     * of execute sees the rejection.
     */
    public class SofaRejectedExecutionHandler implements RejectedExecutionHandler {
        ThreadPoolExecutor threadPool;

        public SofaRejectedExecutionHandler(ThreadPoolExecutor threadPool) {
            super();
            this.threadPool = threadPool;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            // The logged values are, in order: active threads, current pool size, largest pool
            // size, core size, maximum size, queued tasks and remaining queue capacity. They are
            // all read from the pool passed to the constructor.
            LOGGER.e("02407", new Object[] { this.threadPool.getActiveCount(), this.threadPool.getPoolSize(),
                    this.threadPool.getLargestPoolSize(), this.threadPool.getCorePoolSize(), this.threadPool.getMaximumPoolSize(),
                    this.threadPool.getQueue().size(), this.threadPool.getQueue().remainingCapacity() });
            throw new RejectedExecutionException();
        }
    }
}
