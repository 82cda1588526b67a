/* Stand-in for the outside servers the dynamic resource client and the RPC registries talk to (not served by any registry): all of them in one program. */
package standin;

import com.alipay.drm.client.assembly.tr.AttributeGetRequest;
import com.alipay.drm.client.assembly.tr.AttributeSetRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.IOEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In one program on loopback ports: the config registry (socket on confreg_port, HTTP look-ups on
 * confreg_http_port) and the dynamic resource data server (HTTP on confreg_http_port). At start it
 * publishes its zone under com.alipay.drm.client.zone@DRM and its data URL under
 * com.alipay.zdrmdata.rest.url@DRM (group DRM).
 * <p>
 * Settings (system properties): confreg_host (127.0.0.1), confreg_port (9610), confreg_http_port
 * (9611), confreg_zone (RZ00A, the answer to getZoneName).
 * <p>
 * HTTP: GET /confreg/command?name=queryPublishDatas&amp;arg=dataId&amp;arg=group or
 * name=getZoneName (the client's look-ups); GET /confreg/data[?dataId=..&amp;group=..] lists;
 * PUT /confreg/data?dataId=..&amp;group=.. publishes the body's lines, DELETE removes them;
 * GET /queryDrmData.htm?dataId=.. (the client's query); GET /drm/data lists the values;
 * PUT /drm/data?dataId=..[&amp;push=false] sets the body as the next value and pushes it (not
 * with push=false); GET or PUT /tr/attribute?client=ip:port&amp;dataId=.. reads or updates an
 * attribute over a client's TR port, as the console does. The data server's Bolt and TR ports:
 * DrmPubServer.
 */
public class StandInServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandInServer.class);

    private final ConfregServer confreg;

    private final DrmDataServer drm;

    private final DrmPubServer  pub;

    private final HttpServer    http;

    private final String        zone;

    private StandInServer(Properties settings) throws IOException {
        String host = settings.getProperty("confreg_host", "127.0.0.1");
        zone = settings.getProperty("confreg_zone", "RZ00A");
        confreg = new ConfregServer(host, Integer.parseInt(settings.getProperty("confreg_port",
            "9610")));
        drm = new DrmDataServer(confreg);
        pub = new DrmPubServer(drm, settings, host);
        http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings
            .getProperty("confreg_http_port", "9611"))), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/confreg/command", new Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                return command(first(params, "name"), params.get("arg"));
            }
        });
        http.createContext("/confreg/data", new Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                String dataId = first(params, "dataId");
                String group = params.containsKey("group") ? first(params, "group")
                    : "DEFAULT_GROUP";
                if ("PUT".equals(method) || "POST".equals(method)) {
                    List<String> datums = new ArrayList<String>();
                    for (String line : body.split("\n")) {
                        if (!line.isEmpty()) {
                            datums.add(ConfregWire.datum(line));
                        }
                    }
                    confreg.publish("http", dataId, group, datums);
                    return "published\n";
                } else if ("DELETE".equals(method)) {
                    confreg.publish("http", dataId, group, Collections.<String> emptyList());
                    return "removed\n";
                }
                return dataId == null ? confreg.describe() : confreg.getData(dataId, group)
                    .toString() + "\n";
            }
        });
        http.createContext("/tr/attribute", new Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body)
                                                                                       throws Exception {
                return trAttribute(method, first(params, "client"), first(params, "dataId"), body);
            }
        });
        http.createContext("/queryDrmData.htm", new Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                return drm.query(first(params, "dataId"));
            }
        });
        http.createContext("/drm/data", new Handler() {
            @Override
            String handle(String method, Map<String, List<String>> params, String body) {
                String dataId = first(params, "dataId");
                if ("PUT".equals(method) || "POST".equals(method)) {
                    return "version "
                           + drm.set(dataId, body, !"false".equals(first(params, "push"))) + "\n";
                }
                return dataId == null ? drm.describe() : drm.query(dataId);
            }
        });
    }

    /**
     * The console's part: sends a read (GET) or an update command (PUT body, "value:L@DRM" or
     * "CMD:version=N:R@DRM") for a data id to a client's TR port, and answers what it says.
     */
    private static String trAttribute(String method, String client, String dataId, String body)
                                                                                                throws Exception {
        Object request;
        if ("PUT".equals(method) || "POST".equals(method)) {
            AttributeSetRequest set = new AttributeSetRequest();
            set.setDataId(dataId);
            set.setValue(body);
            request = set;
        } else {
            AttributeGetRequest get = new AttributeGetRequest();
            get.setDataId(dataId);
            request = get;
        }
        Client trClient = ClientManager.getImpl()
            .getAsync("drm-console", client, new ArrayList<IOEventListener>(), null).get(3000);
        return trClient.invokeWithSync(request, null) + "\n";
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(System.getProperties());
        LOGGER.info("Stand-in server ready: config registry port " + server.getConfregPort()
                    + ", HTTP port " + server.getHttpPort() + ", zone " + server.zone);
        Thread.currentThread().join();
    }

    public static StandInServer start(Properties settings) throws IOException {
        StandInServer server = new StandInServer(settings);
        server.confreg.start();
        server.http.start();
        server.confreg.publish("drm-data-server", "com.alipay.drm.client.zone@DRM", "DRM",
            Collections.singletonList(ConfregWire.datum(server.zone + "@DRM")));
        server.confreg.publish("drm-data-server", "com.alipay.zdrmdata.rest.url@DRM", "DRM",
            Collections.singletonList(ConfregWire.datum("http://"
                                                        + server.http.getAddress().getHostString()
                                                        + ":" + server.getHttpPort())));
        server.pub.start(server.confreg, server.http);
        return server;
    }

    public void stop() throws IOException {
        pub.stop();
        http.stop(0);
        confreg.stop();
    }

    public int getConfregPort() {
        return confreg.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public ConfregServer getConfreg() {
        return confreg;
    }

    public DrmDataServer getDrm() {
        return drm;
    }

    public DrmPubServer getPub() {
        return pub;
    }

    private String command(String name, List<String> args) {
        if ("queryPublishDatas".equals(name)) {
            StringBuilder sb = new StringBuilder("L\n");
            for (String datum : confreg.getData(args.get(0), args.get(1))) {
                sb.append(ConfregWire.encode(datum)).append('\n');
            }
            return sb.toString();
        } else if ("getZoneName".equals(name)) {
            return "V\n" + ConfregWire.encode(ConfregWire.datum(zone)) + "\n";
        }
        throw new IllegalArgumentException("Unknown command " + name);
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    /** Plain text in and out; a failure answers 400 with its message. */
    abstract static class Handler implements HttpHandler {

        abstract String handle(String method, Map<String, List<String>> params, String body)
                                                                                          throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int code = 200;
            String answer;
            try {
                answer = handle(exchange.getRequestMethod(), params(exchange.getRequestURI()
                    .getRawQuery()), read(exchange.getRequestBody()));
            } catch (Exception e) {
                code = 400;
                answer = e + "\n";
            }
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.getResponseHeaders().set("Server", "standin-" + exchange.getLocalAddress());
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static Map<String, List<String>> params(String query) {
            Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = ConfregWire.decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : ConfregWire.decode(pair.substring(eq + 1));
                    if (!params.containsKey(name)) {
                        params.put(name, new ArrayList<String>());
                    }
                    params.get(name).add(value);
                }
            }
            return params;
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }
}
