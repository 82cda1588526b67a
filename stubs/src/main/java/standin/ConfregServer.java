/* Stand-in for the outside config registry server (not served by any registry): its socket side. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps every publisher's data per data id and group in memory and pushes the data of all
 * publishers of a data id and group to its subscribers, at subscribe and on each change. A client's
 * publishers and subscribers go when its socket closes. Lines as in ConfregWire: PUB id dataId
 * group datum, UNPUB id, SUB id dataId group, UNSUB id in; DATA id dataId datum... out.
 */
public class ConfregServer implements Runnable {

    private static final Logger                     LOGGER      = LoggerFactory
                                                                    .getLogger(ConfregServer.class);

    /** dataId + '\n' + group to publisher to its data */
    private final Map<String, Map<String, List<String>>> data        = new LinkedHashMap<String, Map<String, List<String>>>();

    /** dataId + '\n' + group to the subscriptions on it */
    private final Map<String, Set<Subscription>>    subscriptions = new LinkedHashMap<String, Set<Subscription>>();

    private final ServerSocket                      serverSocket;

    private int                                     nextClient;

    private Thread                                  acceptor;

    public ConfregServer(String host, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    public void start() {
        acceptor = new Thread(this, "confreg-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Waits for the accept thread to leave accept(): until then the port is not free. */
    public void stop() throws IOException {
        serverSocket.close();
        try {
            acceptor.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Client client = new Client(serverSocket.accept(), "client" + (++nextClient));
                Thread thread = new Thread(client, "confreg-" + client.name);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOGGER.error("Accept failed", e);
                }
            }
        }
    }

    /** Replaces the data of one publisher under a data id and group, and tells the subscribers. */
    public synchronized void publish(String publisher, String dataId, String group,
                                     List<String> datums) {
        String key = key(dataId, group);
        Map<String, List<String>> publishers = data.get(key);
        if (publishers == null) {
            publishers = new LinkedHashMap<String, List<String>>();
            data.put(key, publishers);
        }
        publishers.put(publisher, datums);
        LOGGER.info("Publish " + dataId + " (group " + group + ") by " + publisher + ": " + datums);
        push(key);
    }

    /** Drops a publisher's data everywhere, and tells the subscribers. */
    public synchronized void unpublish(String publisher) {
        for (Map.Entry<String, Map<String, List<String>>> entry : data.entrySet()) {
            if (entry.getValue().remove(publisher) != null) {
                LOGGER.info("Unpublish " + entry.getKey().replace('\n', ' ') + " by " + publisher);
                push(entry.getKey());
            }
        }
    }

    /** The data of every publisher of a data id and group, in publishing order. */
    public synchronized List<String> getData(String dataId, String group) {
        List<String> datums = new ArrayList<String>();
        Map<String, List<String>> publishers = data.get(key(dataId, group));
        if (publishers != null) {
            for (List<String> published : publishers.values()) {
                datums.addAll(published);
            }
        }
        return datums;
    }

    /** One line a data id and group: its subscriber count and data. */
    public synchronized String describe() {
        Set<String> keys = new HashSet<String>(data.keySet());
        keys.addAll(subscriptions.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String[] parts = key.split("\n", 2);
            Set<Subscription> subscribers = subscriptions.get(key);
            sb.append(parts[0]).append(" group=").append(parts[1]).append(" subscribers=")
                .append(subscribers == null ? 0 : subscribers.size()).append(" data=")
                .append(getData(parts[0], parts[1])).append('\n');
        }
        return sb.toString();
    }

    private synchronized void subscribe(Client client, String id, String dataId, String group) {
        String key = key(dataId, group);
        Set<Subscription> subscribers = subscriptions.get(key);
        if (subscribers == null) {
            subscribers = new HashSet<Subscription>();
            subscriptions.put(key, subscribers);
        }
        Subscription subscription = new Subscription(client, id, dataId);
        subscribers.add(subscription);
        LOGGER.info("Subscribe " + dataId + " (group " + group + ") by " + client.name);
        subscription.send(getData(dataId, group));
    }

    private synchronized void unsubscribe(Client client, String id) {
        for (Set<Subscription> subscribers : subscriptions.values()) {
            for (Iterator<Subscription> it = subscribers.iterator(); it.hasNext();) {
                Subscription subscription = it.next();
                if (subscription.client == client && (id == null || subscription.id.equals(id))) {
                    it.remove();
                }
            }
        }
    }

    private void push(String key) {
        Set<Subscription> subscribers = subscriptions.get(key);
        if (subscribers != null) {
            String[] parts = key.split("\n", 2);
            List<String> datums = getData(parts[0], parts[1]);
            for (Subscription subscription : subscribers) {
                subscription.send(datums);
            }
        }
    }

    private static String key(String dataId, String group) {
        return dataId + "\n" + group;
    }

    private class Client implements Runnable {

        private final Socket socket;

        private final String name;

        private final Writer out;

        Client(Socket socket, String name) throws IOException {
            this.socket = socket;
            this.name = name + "@" + socket.getRemoteSocketAddress();
            this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null;) {
                    List<String> fields = ConfregWire.fields(line);
                    String command = fields.get(0);
                    if ("PUB".equals(command)) {
                        publish(name + "/" + fields.get(1), fields.get(2), fields.get(3),
                            fields.subList(4, fields.size()));
                    } else if ("UNPUB".equals(command)) {
                        unpublish(name + "/" + fields.get(1));
                    } else if ("SUB".equals(command)) {
                        subscribe(this, fields.get(1), fields.get(2), fields.get(3));
                    } else if ("UNSUB".equals(command)) {
                        unsubscribe(this, fields.get(1));
                    }
                }
            } catch (IOException e) {
                LOGGER.debug("Client " + name + " failed", e);
            } finally {
                close();
            }
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                // the reading thread sees the socket closed and drops the client
                closeSocket();
            }
        }

        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        private void close() {
            closeSocket();
            synchronized (ConfregServer.this) {
                unsubscribe(this, null);
                List<String> publishers = new ArrayList<String>();
                for (Map<String, List<String>> byPublisher : data.values()) {
                    for (String publisher : byPublisher.keySet()) {
                        if (publisher.startsWith(name + "/")) {
                            publishers.add(publisher);
                        }
                    }
                }
                for (String publisher : publishers) {
                    unpublish(publisher);
                }
            }
        }
    }

    private static class Subscription {

        private final Client client;

        private final String id;

        private final String dataId;

        Subscription(Client client, String id, String dataId) {
            this.client = client;
            this.id = id;
            this.dataId = dataId;
        }

        void send(List<String> datums) {
            List<String> fields = new ArrayList<String>(Arrays.asList("DATA", id, dataId));
            fields.addAll(datums);
            client.send(ConfregWire.line(fields));
        }
    }
}
