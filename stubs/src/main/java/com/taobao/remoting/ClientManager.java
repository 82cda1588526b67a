/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): makes and caches TR clients. */
package com.taobao.remoting;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcAddressParser;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.tr.RpcClientAdapter;
import com.taobao.remoting.impl.ProcessorAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One shared TR transport client. Addresses have the form
 * "ip:port?_SERIALIZETYPE=4&_CONNECTTIMEOUT=5000&_TIMEOUT=10000".
 * Clients are cached by group and address; getting one opens its connection.
 */
public class ClientManager {

    private static final ClientManager INSTANCE = new ClientManager();

    private final RpcClient            rpcClient = new RpcClientAdapter();
    private final Map<String, Client>  clients   = new ConcurrentHashMap<String, Client>();
    private final Map<String, Set<IOEventListener>> listeners = new ConcurrentHashMap<String, Set<IOEventListener>>();
    private final ExecutorService      connector = Executors.newCachedThreadPool(new NamedThreadFactory(
                                                     "tr-client-connect", true));

    private ClientManager() {
        for (final ConnectionEventType type : ConnectionEventType.values()) {
            rpcClient.addConnectionEventProcessor(type, new ConnectionEventProcessor() {
                @Override
                public void onEvent(String remoteAddr, Connection conn) {
                    fireEvent(type.name(), remoteAddr);
                }
            });
        }
        rpcClient.init();
    }

    public static ClientManager getImpl() {
        return INSTANCE;
    }

    /** The client for url, connected now; IllegalStateException when the connection fails. */
    public Client get(String group, String url) {
        Client client = clientOf(group, url);
        connect(client.target());
        return client;
    }

    /**
     * Connects in the background. The listeners hear CONNECT/CLOSE/EXCEPTION of this address; the
     * processors (may be null) answer requests the server sends on the connection.
     */
    public ClientFuture getAsync(String symbol, String url, List<IOEventListener> ioEventListeners,
                                 List<RequestProcessor<?>> processors) {
        final Client client = clientOf(symbol, url);
        if (ioEventListeners != null && !ioEventListeners.isEmpty()) {
            String address = addressOf(parse(url));
            listeners.putIfAbsent(address, new CopyOnWriteArraySet<IOEventListener>());
            listeners.get(address).addAll(ioEventListeners);
        }
        if (processors != null) {
            for (RequestProcessor<?> processor : processors) {
                rpcClient.registerUserProcessor(ProcessorAdapter.of(processor));
            }
        }
        return new ClientFuture(connector.submit(new Callable<Client>() {
            @Override
            public Client call() {
                connect(client.target());
                return client;
            }
        }));
    }

    private Client clientOf(String group, String url) {
        String key = group + "|" + url;
        Client client = clients.get(key);
        if (client == null) {
            Url parsed = parse(url);
            parsed.setProtocol((byte) 13);
            clients.putIfAbsent(key, new Client(rpcClient, parsed));
            client = clients.get(key);
        }
        return client;
    }

    private void connect(Url url) {
        try {
            rpcClient.getConnection(url, url.getConnectTimeout());
        } catch (RemotingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while connecting to " + url, e);
        }
    }

    private void fireEvent(String type, String remoteAddress) {
        Set<IOEventListener> set = listeners.get(remoteAddress);
        if (set == null) {
            return;
        }
        for (IOEventListener listener : set) {
            try {
                listener.onEvent(type, remoteAddress);
            } catch (Throwable t) {
                // a listener's failure does not concern the connection
            }
        }
    }

    private static Url parse(String url) {
        return new RpcAddressParser().parse(url);
    }

    /** "ip:port" as connection events name it (host names resolved). */
    private static String addressOf(Url url) {
        try {
            return InetAddress.getByName(url.getIp()).getHostAddress() + ":" + url.getPort();
        } catch (UnknownHostException e) {
            return url.getIp() + ":" + url.getPort();
        }
    }

    /** A client whose connection is being opened. */
    public static class ClientFuture {

        private final Future<Client> future;

        ClientFuture(Future<Client> future) {
            this.future = future;
        }

        /**
         * Waits up to timeoutMillis for the connection; TimeoutException when it is not open by
         * then, ExecutionException when it failed.
         */
        public Client get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }
}
