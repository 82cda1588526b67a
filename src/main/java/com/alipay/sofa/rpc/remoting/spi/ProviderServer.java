package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.Map;

/**
 *  Rpc服务端的接口协议<br>
 * 不同协议有不同实现，他们都需要实现该接口的这些方法，可以比较该接口和实现来阅读细节
 */
public interface ProviderServer {

    /**
     * 系统换行符
     */
    String       LINESEPARATOR        = System.getProperty("line.separator");

    /**
     * 分割符
     */
    String       LINE                 = "------------------------------------";

    /**
     * default time for thread alive
     */
    long         DEFAULT_THREAD_ALIVE_TIME   = 300L;

    /**
     * current component name
     */
    String       COMPONENT_NAME = ProviderServer.class.getName();

    /**
     * server store key
     */
    String       SERVER_STORE_KEY     = "_server";
    /**
     * threadpool store key
     */
    String       THREADPOOL_STORE_KEY = "_threadpool";
    /**
     * metadatas store key
     */
    String       METADATAS_STORE_KEY  = "_metadatas";
    /**
     * works store key
     */
    String       WORKS_STORE_KEY      = "_works";
    /**
     * workers methods store key
     */
    String       WORKERMETHODS_STORE_KEY  = "_workermethods";

    /**
     * start
     *
     * @throws Exception exception while starting
     */
    void startServer() throws Exception;

    /**
     * stop
     *
     * @throws Exception exception while stoping
     */
    void stopServer() throws Exception;

    /**
     * Registers the service object ref under uniqueId. getWorker is expected to return it for that
     * same key.
     */
    void addWorker(String uniqueId, Object ref);

    Object getWorker(String uniqueId);

    void removeWorker(String workerKey);

    /**
     * whether the server is started
     * @return true if started
     */
    boolean isStarted();

    /**
     * set application name
     * @param appName application name
     */
    void setAppName(String appName);

    /**
     *
     * @return get AppName
     */
    String getAppName();

    /**
     *
     * @param metadatas metadatas
     */
    void setMetadatas(Map<String, ServiceMetadata> metadatas);

    /**
     * Adds or removes one entry. setMetadatas differs because it supplies the whole map at once.
     */
    void addMetadata(String key, ServiceMetadata metadata);

    void removeMetadata(String key, ServiceMetadata metadata);

}
