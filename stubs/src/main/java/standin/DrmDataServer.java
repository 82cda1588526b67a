package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the dynamic resource data server: keeps one value and its version per data id in
 * memory, answers the client's queries in the plain format that the client's HttpUtil reads
 * (the version on the first line, then the value followed by "@DRM", or nothing for version 0),
 * and tells subscribers of a new value through the config registry with the command
 * "CMD:version=N:R@DRM" in group SOFA.DRM, on which the client fetches version N.
 */
public class DrmDataServer {

    public static final String  GROUP     = "SOFA.DRM";

    private static final String PUBLISHER = "drm-data-server";

    private final ConfregServer confreg;

    private final Map<String, Integer> versions = new LinkedHashMap<String, Integer>();

    private final Map<String, String>  values   = new LinkedHashMap<String, String>();

    public DrmDataServer(ConfregServer confreg) {
        this.confreg = confreg;
    }

    /** Stores the next version of a data id's value and pushes its command; returns the version. */
    public synchronized int set(String dataId, String value) {
        Integer last = versions.get(dataId);
        int version = last == null ? 1 : last + 1;
        versions.put(dataId, version);
        values.put(dataId, value);
        confreg.publish(PUBLISHER, dataId, GROUP, Collections.singletonList(ConfregWire
            .datum("CMD:version=" + version + ":R@DRM")));
        return version;
    }

    public synchronized String query(String dataId) {
        Integer version = versions.get(dataId);
        if (version == null) {
            return "0\n";
        }
        return version + "\n" + values.get(dataId) + "@DRM";
    }

    /** One line a data id: its version and value. */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            sb.append(entry.getKey()).append(" version=").append(entry.getValue())
                .append(" value=").append(values.get(entry.getKey())).append('\n');
        }
        return sb.toString();
    }
}
