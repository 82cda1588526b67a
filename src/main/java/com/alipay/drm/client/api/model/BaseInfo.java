/*
 * Holds a request's subscriber data in a serializable object with getters and setters for four
 * strings and a mutable attribute map. equals, hashCode and the equal helper agree with each
 * other: hashCode mixes exactly the fields equals compares, each treated as null-safe. Instances
 * can therefore serve as hash keys, as long as those four fields are not changed while stored.
 */
package com.alipay.drm.client.api.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a request to the data server carries about the subscriber: the data id, the zone, this
 * process's uuid, the instance id, and named attributes (the signing data). Two requests are equal
 * when they agree on all but the attributes.
 */
public class BaseInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across compatible changes to
     * the class; changing it makes earlier serialized data fail to deserialize.
     */
    private static final long   serialVersionUID = 2745398160462287104L;

    private String              dataId;

    private String              zone;

    private String              uuid;

    private String              instanceId;

    /**
     * Created with the object and never reassigned, so it is never null; getAttributes hands out
     * this live map, and changes through it show in this object.
     */
    private Map<String, String> attributes       = new HashMap<String, String>();

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Putting a name that is already present replaces its earlier value.
     */
    public void putAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseInfo)) {
            return false;
        }
        BaseInfo that = (BaseInfo) o;
        // instanceof accepts subclasses, and equal treats two nulls as equal and a null against a
        // value as unequal.
        return equal(dataId, that.dataId) && equal(zone, that.zone) && equal(uuid, that.uuid)
               && equal(instanceId, that.instanceId);
    }

    @Override
    public int hashCode() {
        // Combines the four hashes with factor 31, with a null field counting as 0; for example,
        // an instance with all four fields null hashes to 0.
        int result = dataId == null ? 0 : dataId.hashCode();
        result = 31 * result + (zone == null ? 0 : zone.hashCode());
        result = 31 * result + (uuid == null ? 0 : uuid.hashCode());
        return 31 * result + (instanceId == null ? 0 : instanceId.hashCode());
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // Includes the attributes even though equality ignores them, so two equal instances can
        // print differently.
        return "dataId=" + dataId + ", zone=" + zone + ", uuid=" + uuid + ", instanceId="
               + instanceId + ", attributes=" + attributes;
    }
}
