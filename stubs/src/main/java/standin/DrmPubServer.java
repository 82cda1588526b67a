/* Stand-in for the outside dynamic resource data server (not served by any registry): its own Bolt and TR ports. */
package standin;

import com.alipay.drm.client.api.model.AttributeGetRequest;
import com.alipay.drm.client.api.model.AttributeSetRequest;
import com.alipay.drm.client.api.model.SubscriberRegReq;
import com.alipay.drm.client.api.model.SubscriberRegResult;
import com.alipay.drm.client.heartbeat.HeartbeatRequest;
import com.alipay.drm.client.heartbeat.HeartbeatResponse;
import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.rpc.RpcServer;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.protocol.SyncUserProcessor;
import com.sun.net.httpserver.HttpServer;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.impl.DefaultServer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each port is started when its setting is given: Bolt on drm_pub_server_port, TR on
 * drm_heartbeat_port; their addresses are published under com.alipay.zdrmdata.pub.server.url@DRM
 * and com.alipay.zdrmdata.heartbeat.url@DRM (group DRM). Over Bolt it takes subscriptions
 * (SubscriberRegReq, answered one way with SubscriberRegResult; with the settings
 * com.antcloud.mw.access and com.antcloud.mw.secret only requests signed with these keys), pushes
 * each new version to the connections subscribed to its data id (AttributeSetRequest
 * "CMD:version=N:R@DRM"), sends the console's reads and commands to them, and answers heartbeats,
 * as the TR server does (the next heartbeat after drm_heartbeat_wait_time ms, 30000). It also keeps
 * the server lists the VIP stand-in asks for: product DDCS_CLOUD is this server ("host:httpPort")
 * until one is put.
 */
public class DrmPubServer {

    private static final Logger                        LOGGER        = LoggerFactory
                                                                         .getLogger(DrmPubServer.class);

    private static final int                           TIMEOUT       = 3000;

    private final DrmDataServer                        drm;

    private final String                               host;

    private final RpcServer                            bolt;

    private final DefaultServer                        tr;

    private final String                               accessKey;

    private final String                               secretKey;

    private final long                                 waitTime;

    /** dataId to the connections subscribed to it, with the number of requests each sent */
    private final Map<String, Map<Connection, Integer>> subscriptions = new ConcurrentHashMap<String, Map<Connection, Integer>>();

    /** product to its servers, "ip:healthCheckPort[:dataCenter]" each */
    private final Map<String, List<String>>            vipServers    = new ConcurrentHashMap<String, List<String>>();

    private final ExecutorService                      pusher        = Executors
                                                                         .newCachedThreadPool(new NamedThreadFactory(
                                                                             "drm-push", true));

    public DrmPubServer(DrmDataServer drm, Properties settings, String host) {
        this.drm = drm;
        this.host = host;
        accessKey = settings.getProperty("com.antcloud.mw.access");
        secretKey = settings.getProperty("com.antcloud.mw.secret");
        waitTime = Long.parseLong(settings.getProperty("drm_heartbeat_wait_time", "30000"));
        String boltPort = settings.getProperty("drm_pub_server_port");
        bolt = boltPort == null ? null : new RpcServer(Integer.parseInt(boltPort));
        String trPort = settings.getProperty("drm_heartbeat_port");
        tr = trPort == null ? null : new DefaultServer(Integer.parseInt(trPort));
        if (bolt != null) {
            bolt.registerUserProcessor(new AsyncUserProcessor<SubscriberRegReq>() {
                @Override
                public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx,
                                          SubscriberRegReq request) {
                    subscribe(bizCtx.getConnection(), request);
                }

                @Override
                public String interest() {
                    return SubscriberRegReq.class.getName();
                }
            });
            bolt.registerUserProcessor(new SyncUserProcessor<HeartbeatRequest>() {
                @Override
                public Object handleRequest(BizContext bizCtx, HeartbeatRequest request) {
                    return heartbeat(request);
                }

                @Override
                public String interest() {
                    return HeartbeatRequest.class.getName();
                }
            });
            bolt.addConnectionEventProcessor(ConnectionEventType.CLOSE,
                new ConnectionEventProcessor() {
                    @Override
                    public void onEvent(String remoteAddr, Connection conn) {
                        for (Map<Connection, Integer> connections : subscriptions.values()) {
                            connections.remove(conn);
                        }
                    }
                });
            drm.addListener(new DrmDataServer.Listener() {
                @Override
                public void changed(final String dataId, final int version) {
                    pusher.execute(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.info("Pushed version " + version + " of " + dataId + ": "
                                        + send(dataId, "CMD:version=" + version + ":R@DRM").trim());
                        }
                    });
                }
            });
        }
        if (tr != null) {
            tr.registerProcessor(new RequestProcessor<HeartbeatRequest>() {
                @Override
                public void handleRequest(HeartbeatRequest appRequest, AppResponseOutput out) {
                    out.write(heartbeat(appRequest));
                }

                @Override
                public void onRejectedExecutionException(HeartbeatRequest appRequest,
                                                         AppResponseOutput out) {
                }

                @Override
                public Executor getExecutor() {
                    return null;
                }

                @Override
                public Class<HeartbeatRequest> interest() {
                    return HeartbeatRequest.class;
                }
            });
        }
    }

    /** Starts the ports that are set, publishes their addresses, and serves its HTTP parts. */
    public void start(ConfregServer confreg, HttpServer http) {
        vipServers.put("DDCS_CLOUD", Collections.singletonList(host + ":"
                                                               + http.getAddress().getPort()));
        if (bolt != null) {
            bolt.start(host);
            confreg.publish("drm-data-server", "com.alipay.zdrmdata.pub.server.url@DRM", "DRM",
                Collections.singletonList(ConfregWire.datum(host + ":" + bolt.getPort()
                                                            + "?_SERIALIZETYPE=hessian2"
                                                            + "&_CONNECTTIMEOUT=5000&_TIMEOUT=10000")));
        }
        if (tr != null) {
            tr.start();
            confreg.publish("drm-data-server", "com.alipay.zdrmdata.heartbeat.url@DRM", "DRM",
                Collections.singletonList(ConfregWire.datum(host + ":" + tr.getPort()
                                                            + "?_SERIALIZETYPE=4"
                                                            + "&_CONNECTTIMEOUT=5000&_TIMEOUT=10000")));
        }
        http.createContext("/bolt/attribute", new StandInServer.Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                String dataId = StandInServer.first(params, "dataId");
                return send(dataId, "PUT".equals(method) || "POST".equals(method) ? body : null);
            }
        });
        http.createContext("/bolt/subscribers", new StandInServer.Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                return describe();
            }
        });
        http.createContext("/antvip/servers", new StandInServer.Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                String product = StandInServer.first(params, "product");
                if ("PUT".equals(method) || "POST".equals(method)) {
                    List<String> servers = new ArrayList<String>();
                    for (String line : body.split("\n")) {
                        if (!line.trim().isEmpty()) {
                            servers.add(line.trim());
                        }
                    }
                    vipServers.put(product, servers);
                }
                StringBuilder sb = new StringBuilder();
                List<String> servers = vipServers.get(product);
                for (String server : servers == null ? Collections.<String> emptyList() : servers) {
                    sb.append(server).append('\n');
                }
                return sb.toString();
            }
        });
    }

    public void stop() {
        if (bolt != null) {
            bolt.stop();
        }
        if (tr != null) {
            tr.stop();
        }
    }

    /**
     * Takes the subscription when its signature holds (or no keys are set here) and answers one
     * way: the client's processor of the result answers nothing.
     */
    private void subscribe(Connection connection, SubscriberRegReq request) {
        String refused = checkSignature(request);
        if (refused == null) {
            Map<Connection, Integer> connections = subscriptions.get(request.getDataId());
            if (connections == null) {
                subscriptions.putIfAbsent(request.getDataId(),
                    new ConcurrentHashMap<Connection, Integer>());
                connections = subscriptions.get(request.getDataId());
            }
            Integer count = connections.get(connection);
            connections.put(connection, count == null ? 1 : count + 1);
        }
        LOGGER.info("Subscription " + (refused == null ? "taken" : "refused (" + refused + ")")
                    + " from " + connection + ": " + request);
        SubscriberRegResult result = new SubscriberRegResult();
        result.setDataId(request.getDataId());
        result.setResult(refused == null);
        result.setMessage(refused == null ? "registered" : refused);
        try {
            bolt.oneway(connection, result);
        } catch (Exception e) {
            LOGGER.warn("Subscription result to " + connection + " failed", e);
        }
    }

    /** null when the request may subscribe, else why not. */
    private String checkSignature(SubscriberRegReq request) {
        if (accessKey == null || secretKey == null) {
            return null;
        }
        Map<String, String> attributes = request.getAttributes();
        if (!accessKey.equals(attributes.get("!AccessKey"))) {
            return "access key " + attributes.get("!AccessKey") + " unknown";
        }
        if (!"HmacSHA256".equals(attributes.get("!Algorithm"))) {
            return "algorithm " + attributes.get("!Algorithm") + " unknown";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(Charset.forName("UTF-8")), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(
                mac.doFinal((request.getInstanceId() + attributes.get("!Timestamp"))
                    .getBytes(Charset.forName("UTF-8"))));
            return expected.equals(attributes.get("!Signature")) ? null : "signature does not hold";
        } catch (Exception e) {
            return "signature not checked: " + e;
        }
    }

    private HeartbeatResponse heartbeat(HeartbeatRequest request) {
        HeartbeatResponse response = new HeartbeatResponse();
        response.setDiffMap(drm.heartbeat(request.getClientIp(), request.getVersionMap(),
            request.getAckVersionMap()));
        response.setWaitTime(waitTime);
        LOGGER.info("Heartbeat from " + request.getClientIp() + " (zone " + request.getZone()
                    + "): versions " + request.getVersionMap() + ", acks "
                    + request.getAckVersionMap() + "; answered " + response.getDiffMap());
        return response;
    }

    /**
     * Sends a read (command null) or an update command for a data id to each connection
     * subscribed to it; one line each: the client's address and its answer.
     */
    private String send(String dataId, String command) {
        Map<Connection, Integer> connections = subscriptions.get(dataId);
        if (connections == null || connections.isEmpty()) {
            return "no subscriber of " + dataId + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (Connection connection : connections.keySet()) {
            Object request;
            if (command == null) {
                AttributeGetRequest get = new AttributeGetRequest();
                get.setDataId(dataId);
                request = get;
            } else {
                AttributeSetRequest set = new AttributeSetRequest();
                set.setDataId(dataId);
                set.setValue(command);
                request = set;
            }
            sb.append(connection.getRemoteIP()).append(':').append(connection.getRemotePort())
                .append(' ');
            try {
                sb.append(bolt.invokeSync(connection, request, TIMEOUT));
            } catch (Exception e) {
                sb.append(e);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** One line a data id: the connections subscribed to it, with the requests each sent. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<Connection, Integer>> entry : subscriptions.entrySet()) {
            sb.append(entry.getKey()).append(" subscribers=");
            List<String> connections = new ArrayList<String>();
            for (Map.Entry<Connection, Integer> connection : entry.getValue().entrySet()) {
                connections.add(connection.getKey().getRemoteIP() + ":"
                                + connection.getKey().getRemotePort() + " requests="
                                + connection.getValue());
            }
            sb.append(connections).append('\n');
        }
        return sb.toString();
    }
}
