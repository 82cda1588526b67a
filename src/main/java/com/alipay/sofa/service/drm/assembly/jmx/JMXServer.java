/*
 * Hosts a local MBean server and an RMI connector for remote JMX access, both started on the first
 * registerMBean call. The constructor fixes the RMI port and the matching service URL. The first
 * registration locates the MBean server, sets a fail-on-existing policy, obtains an RMI registry
 * on the port, then registers and starts the connector; later registrations reuse all of it.
 * registerMBean is synchronized so startup runs once per instance. unregisterMBean is not
 * synchronized and expects an earlier registration to have set the server.
 */
package com.alipay.sofa.service.drm.assembly.jmx;

import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.model.drm.DistributedResource;
import com.alipay.sofa.service.model.drm.DistributedResourceConstant;

import java.io.IOException;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.springframework.jmx.JmxException;
import org.springframework.jmx.support.JmxUtils;
import org.springframework.jmx.support.MBeanRegistrationSupport;
import org.springframework.jmx.support.RegistrationPolicy;
import org.springframework.remoting.rmi.RmiRegistryFactoryBean;

/**
 * JMX Server
 */
public class JMXServer extends MBeanRegistrationSupport implements DistributedResourceConstant,
                                                      DistributedResourceLogger {
    /**
     * JMX Service URL
     */
    public String            serviceUrl;
    /**
     * RMI Port
     */
    private int              rmiPort;
    /**
     * JMX 连接器服务端
     */
    private JMXConnectorServer connectorServer;
    /**
     * 在新的线程中启动
     */
    private boolean threaded = true;

    public JMXServer() {
        //RMI端口，可通过系统属性 drm_rmi_port 配置
        int port = 9875;
        String configuredPort = System.getProperty("drm_rmi_port");
        if (configuredPort != null && configuredPort.trim().length() > 0) {
            try {
                port = Integer.parseInt(configuredPort);
            } catch (NumberFormatException e) {
                log_boot.warn("配置 DRM RMI 端口 " + configuredPort + " 出现错误", e);
            }
        }
        this.rmiPort = port;
        // The URL uses the same port as the registry from createRMIServer, so the connector's JNDI
        // name lives in that registry.
        serviceUrl = "service:jmx:rmi://localhost/jndi/rmi://localhost:" + port + "/sofaconnector";
    }

    /**
     * 注册资源
     *
     * @param mbean MBean资源
     */
    public synchronized void registerMBean(ModelMBean mbean,
                                           DistributedResource distributedResource) {
        try {
            // server is inherited from MBeanRegistrationSupport, and null means startup has not
            // run. It must be set before createRMIConnector, which hands it to the connector
            // factory, and the registry must exist before the connector binds into it.
            if (server == null) {
                if (log_boot.isInfoEnabled()) {
                    log_boot.info("启动JMX服务器...");
                }
                //本地mbean server
                this.server = JmxUtils.locateMBeanServer();
                //若MBean已注册，注册失败
                this.setRegistrationPolicy(RegistrationPolicy.FAIL_ON_EXISTING);
                //加载RMI
                createRMIServer();
                //加载 RMI Connector
                createRMIConnector();
                if (log_boot.isInfoEnabled()) {
                    log_boot.info("JMX服务器启动成功");
                }
            }
            // The name comes from the resource itself. Under FAIL_ON_EXISTING, doRegister throws
            // if the name is already taken on the MBean server.
            ObjectName name = distributedResource.buildObjectName();
            if (log_boot.isInfoEnabled()) {
                log_boot.info("注册MBean:" + name);
            }
            //注册
            doRegister(mbean, name);
        } catch (Exception e) {
            // Any startup or registration failure reaches callers as an unchecked RuntimeException
            // carrying the resource id.
            throw new RuntimeException("分布式资源框架在创建资源["+ distributedResource.getId() +"]的JMX MBean时出现异常", e);
        }
    }

    /**
     * Goes straight to the MBean server, which throws InstanceNotFoundException for an unknown
     * name.
     */
    public void unregisterMBean(ObjectName name) throws Exception {
        this.server.unregisterMBean(name);
    }

    /**
     * 创建RMI服务端
     */
    protected void createRMIServer() throws Exception {
        // afterPropertiesSet obtains or creates an RMI registry on rmiPort. The factory bean is
        // not kept afterwards.
        RmiRegistryFactoryBean rmiRegistry = new RmiRegistryFactoryBean();
        rmiRegistry.setPort(rmiPort);
        rmiRegistry.afterPropertiesSet();
    }

    /**
     * 创建JMX Connector访问该进程
     */
    protected void createRMIConnector() throws JMException, IOException {
        //service url如：service:jmx:rmi://localhost/jndi/rmi://localhost:9875/sofaconnector
        JMXServiceURL url = new JMXServiceURL(serviceUrl);
        //connector server
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
        //注册到本地MBean server
        ObjectName connectorObjectName = new ObjectName("connector:name=rmi");
        // The connector is registered under connector:name=rmi before it starts, so the catch
        // below can remove it with unregisterBeans if a synchronous start fails.
        doRegister(connectorServer, connectorObjectName);

        try {
            // threaded starts true and nothing in this class changes it. In threaded mode a start
            // failure is thrown inside the daemon thread, so the catch below does not see it.
            if (threaded) {
                Thread connectorThread = new Thread() {
                    public void run() {
                        try {
                            // Start the connector server asynchronously (in a separate thread).
                            connectorServer.start();
                        } catch (IOException ex) {
                            throw new JmxException("Could not start JMX connector server after delay", ex);
                        }
                    }
                };
                connectorThread.setName("JMX Connector Thread [" + this.serviceUrl + "]");
                // As a daemon, the connector thread does not keep the JVM alive.
                connectorThread.setDaemon(true);
                connectorThread.start();
            }
            else {
                // Start the connector server in the same thread.
                connectorServer.start();
            }
            // logger is the one inherited from MBeanRegistrationSupport, not log_boot. In threaded
            // mode this line can log before the connector has actually started.
            if (logger.isInfoEnabled()) {
                logger.info("JMX connector server started: " + connectorServer);
            }
        }
        catch (IOException ex) {
            // Unregister the MBeans registered by the connector server,
            // since the connector server did not get started successfully.
            unregisterBeans();
            // The original IOException is rethrown after cleanup, and registerMBean then wraps it
            // in a RuntimeException.
            throw ex;
        }
    }
}
