package com.alipay.drm.client.api.model;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Names an attribute: "domain:name=resourceId.attribute,version=v" (with "@DRM" appended, the
 * attribute's data id). The global name puts the attribute's global scope in place of the
 * resource's domain, so every application that shares the scope shares the name.
 */
public class ObjectNameBuilder {

    public static ObjectName build(DistributedResourceAttribute attribute)
                                                                          throws MalformedObjectNameException {
        return build(attribute.getResource().getDomain(), attribute);
    }

    public static ObjectName buildGlobal(DistributedResourceAttribute attribute)
                                                                                throws MalformedObjectNameException {
        return build(attribute.getGlobalScope(), attribute);
    }

    private static ObjectName build(String domain, DistributedResourceAttribute attribute)
                                                                                          throws MalformedObjectNameException {
        DistributedResource resource = attribute.getResource();
        return new ObjectName(domain + ":name=" + resource.getId() + "." + attribute.getAttrName()
                              + ",version=" + resource.getVersion());
    }
}
