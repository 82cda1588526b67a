/* Stand-in for the outside config registry client (not served by any registry): its link to the registry server. */
package com.alipay.config.client.work;

import com.alipay.config.client.Publisher;
import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.registration.SubscriberRegistration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.ConfregWire;

/**
 * One socket per process to the server that ServerListManager names, kept open by a daemon thread
 * that reconnects and then sends every registration again. Lines out: PUB id dataId group datum,
 * UNPUB id, SUB id dataId group, UNSUB id; line in: DATA id dataId datum...
 */
public class ConfregConnection implements Runnable {

    private static final Logger                  LOGGER      = LoggerFactory
                                                                 .getLogger(ConfregConnection.class);

    private static final ConfregConnection       INSTANCE    = new ConfregConnection();

    private final Map<String, DefaultPublisher>  publishers  = new LinkedHashMap<String, DefaultPublisher>();

    private final Map<String, DefaultSubscriber> subscribers = new LinkedHashMap<String, DefaultSubscriber>();

    private long                                 nextId;

    private Thread                               thread;

    private Writer                               out;

    public static ConfregConnection getInstance() {
        synchronized (INSTANCE) {
            if (INSTANCE.thread == null) {
                INSTANCE.thread = new Thread(INSTANCE, "confreg-client");
                INSTANCE.thread.setDaemon(true);
                INSTANCE.thread.start();
            }
        }
        return INSTANCE;
    }

    public synchronized <T> Publisher<T> addPublisher(PublisherRegistration<T> registration) {
        DefaultPublisher<T> publisher = new DefaultPublisher<T>(String.valueOf(++nextId),
            registration);
        publishers.put(publisher.id, publisher);
        return publisher;
    }

    public synchronized int removePublishers(String dataId) {
        int count = 0;
        for (Iterator<DefaultPublisher> it = publishers.values().iterator(); it.hasNext();) {
            DefaultPublisher publisher = it.next();
            if (publisher.registration.getDataId().equals(dataId)) {
                it.remove();
                send("UNPUB", publisher.id);
                count++;
            }
        }
        return count;
    }

    public synchronized Subscriber addSubscriber(SubscriberRegistration registration) {
        DefaultSubscriber subscriber = new DefaultSubscriber(String.valueOf(++nextId),
            registration);
        subscribers.put(subscriber.id, subscriber);
        sendSubscribe(subscriber);
        LOGGER.info("Subscribed to " + registration.getDataId() + " (group "
                    + registration.getGroup() + ")");
        return subscriber;
    }

    public synchronized void removeSubscriber(Subscriber subscriber) {
        if (subscriber instanceof DefaultSubscriber
            && subscribers.remove(((DefaultSubscriber) subscriber).id) != null) {
            send("UNSUB", ((DefaultSubscriber) subscriber).id);
        }
    }

    @Override
    public void run() {
        boolean lost = false;
        while (true) {
            ServerAddress server = ServerListManager.getInstance(null).iterator().next();
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), 3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "UTF-8"));
                connected(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                LOGGER.info("Connected to config registry " + server);
                lost = false;
                for (String line; (line = in.readLine()) != null;) {
                    receive(ConfregWire.fields(line));
                }
            } catch (IOException e) {
                if (!lost) {
                    LOGGER.warn("Config registry " + server + " not reachable: " + e);
                    lost = true;
                }
            } finally {
                disconnected();
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void connected(Writer writer) {
        out = writer;
        for (DefaultSubscriber subscriber : subscribers.values()) {
            sendSubscribe(subscriber);
        }
        for (DefaultPublisher publisher : publishers.values()) {
            publisher.sendData();
        }
    }

    private synchronized void disconnected() {
        out = null;
    }

    private void receive(List<String> fields) {
        if (!"DATA".equals(fields.get(0))) {
            return;
        }
        DefaultSubscriber subscriber;
        synchronized (this) {
            subscriber = subscribers.get(fields.get(1));
        }
        if (subscriber != null) {
            List<Object> data = new ArrayList<Object>();
            for (String datum : fields.subList(3, fields.size())) {
                data.add(ConfregWire.object(datum));
            }
            subscriber.deliver(data);
        }
    }

    private void sendSubscribe(DefaultSubscriber subscriber) {
        send("SUB", subscriber.id, subscriber.registration.getDataId(),
            subscriber.registration.getGroup());
    }

    private synchronized void send(String... fields) {
        if (out == null) {
            return;
        }
        try {
            out.write(ConfregWire.line(Arrays.asList(fields)) + "\n");
            out.flush();
        } catch (IOException e) {
            LOGGER.warn("Config registry write failed: " + e);
            out = null;
        }
    }

    private class DefaultPublisher<T> implements Publisher<T> {

        private final String                   id;

        private final PublisherRegistration<T> registration;

        private String                         datum;

        DefaultPublisher(String id, PublisherRegistration<T> registration) {
            this.id = id;
            this.registration = registration;
        }

        @Override
        public void publish(T data) {
            synchronized (ConfregConnection.this) {
                datum = ConfregWire.datum(data);
                sendData();
            }
        }

        void sendData() {
            if (datum != null) {
                send("PUB", id, registration.getDataId(), registration.getGroup(), datum);
            }
        }
    }

    private static class DefaultSubscriber implements Subscriber {

        private final String                 id;

        private final SubscriberRegistration registration;

        private SubscriberDataObserver       observer;

        private List<Object>                 data;

        DefaultSubscriber(String id, SubscriberRegistration registration) {
            this.id = id;
            this.registration = registration;
        }

        @Override
        public synchronized void setDataObserver(SubscriberDataObserver observer) {
            this.observer = observer;
            if (data != null) {
                notifyObserver();
            }
        }

        synchronized void deliver(List<Object> data) {
            this.data = data;
            if (observer != null) {
                notifyObserver();
            }
        }

        private void notifyObserver() {
            try {
                observer.handleData(registration.getDataId(), data);
            } catch (Throwable t) {
                LOGGER.error("Observer of " + registration.getDataId() + " failed", t);
            }
        }
    }
}
