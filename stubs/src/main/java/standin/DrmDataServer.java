/* Stand-in for the outside dynamic resource data server (not served by any registry): its data store and HTTP side. */
package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one value and its version per data id in memory, answers the client's queries in the plain
 * format that the client's HttpUtil reads (the version on the first line, then the value followed
 * by "@DRM", or nothing for version 0), and tells subscribers of a new value through the config
 * registry with the command "CMD:version=N:R@DRM" in group SOFA.DRM, on which the client fetches
 * version N, and its listeners (the Bolt subscriptions). Heartbeats: what each client says it holds
 * and acked, and the versions it lacks.
 */
public class DrmDataServer {

    public static final String  GROUP     = "SOFA.DRM";

    private static final String PUBLISHER = "drm-data-server";

    private final ConfregServer confreg;

    private final Map<String, Integer> versions = new LinkedHashMap<String, Integer>();

    private final Map<String, String>  values   = new LinkedHashMap<String, String>();

    /** dataId to client to "version V ack A", from the heartbeats */
    private final Map<String, Map<String, String>> acks = new LinkedHashMap<String, Map<String, String>>();

    private final List<Listener>       listeners = new CopyOnWriteArrayList<Listener>();

    /** Told of each version set with its push; hands the work on to another thread. */
    public interface Listener {

        void changed(String dataId, int version);
    }

    public DrmDataServer(ConfregServer confreg) {
        this.confreg = confreg;
    }

    /** Stores the next version of a data id's value and pushes its command; returns the version. */
    public int set(String dataId, String value) {
        return set(dataId, value, true);
    }

    /** As set; without push, the clients learn of the version only from their heartbeats. */
    public synchronized int set(String dataId, String value, boolean push) {
        Integer last = versions.get(dataId);
        int version = last == null ? 1 : last + 1;
        versions.put(dataId, version);
        values.put(dataId, value);
        if (push) {
            confreg.publish(PUBLISHER, dataId, GROUP, Collections.singletonList(ConfregWire
                .datum("CMD:version=" + version + ":R@DRM")));
            for (Listener listener : listeners) {
                listener.changed(dataId, version);
            }
        }
        return version;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * A client's heartbeat: notes its versions and acks (an ack is sent only where it differs from
     * the version), and answers the data ids held here whose version differs from the client's
     * version or ack, with the version held.
     */
    public synchronized Map<String, Integer> heartbeat(String client, Map<String, Integer> versions,
                                                      Map<String, Integer> ackVersions) {
        Map<String, Integer> diff = new TreeMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            String dataId = entry.getKey();
            Integer ack = ackVersions != null && ackVersions.containsKey(dataId) ? ackVersions
                .get(dataId) : entry.getValue();
            if (!acks.containsKey(dataId)) {
                acks.put(dataId, new TreeMap<String, String>());
            }
            acks.get(dataId).put(client, "version " + entry.getValue() + " ack " + ack);
            Integer held = this.versions.get(dataId);
            if (held != null && (!held.equals(entry.getValue()) || !held.equals(ack))) {
                diff.put(dataId, held);
            }
        }
        return diff;
    }

    public synchronized String query(String dataId) {
        Integer version = versions.get(dataId);
        if (version == null) {
            return "0\n";
        }
        return version + "\n" + values.get(dataId) + "@DRM";
    }

    /** One line a data id: its version and value, and what the clients' heartbeats said of it. */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            sb.append(entry.getKey()).append(" version=").append(entry.getValue())
                .append(" value=").append(values.get(entry.getKey()));
            if (acks.containsKey(entry.getKey())) {
                sb.append(" heartbeats=").append(acks.get(entry.getKey()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
