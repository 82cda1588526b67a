package com.alipay.sofa.service.model.drm;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Names a resource of the old API: "domain:name=id,version=v", its JMX ObjectName (one MBean per
 * name, whatever the group); with "@DRM" appended, the resource's data id. An attribute's data id
 * is the attribute's own (DistributedResourceAttribute.buildDataId).
 */
public class ObjectNameBuilder {

    public static ObjectName build(DistributedResource resource)
                                                                throws MalformedObjectNameException {
        return new ObjectName(buildString(resource));
    }

    public static String buildDataId(DistributedResource resource) {
        return buildString(resource) + "@DRM";
    }

    /**
     * Plain text, never throws, so toString can use it.
     */
    public static String buildString(DistributedResource resource) {
        return resource.getDomain() + ":name=" + resource.getId() + ",version="
               + resource.getVersion();
    }
}
