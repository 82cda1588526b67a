/*
 * Holds one resource's attribute list, parsed from a comma-separated metadata string, and the data
 * id built for each attribute. setMetadata replaces both lists together. Once the resource is
 * initialized, it passes the previous data ids to ResourceValueManager so that values can be
 * reconciled.
 */
package com.alipay.drm.client.file;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.logger.DrmLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@DResource(id = "none")
public class ResourceMetadataDrmConfig {

    private ResourceMeta        resourceMeta;

    private List<String>        attributes = new LinkedList<String>();

    private List<String>        dataIds    = new LinkedList<String>();

    @DAttribute(dependency = 200)
    private String              metadata;

    public ResourceMetadataDrmConfig(ResourceMeta resourceMeta) {
        this.resourceMeta = resourceMeta;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
        DrmLogger.log_file.info(String.format("Query resource's attribute info success. resource = %s, attributes = %s",
            this.resourceMeta, metadata));

        // If metadata is null or empty, both lists stay empty, so every earlier attribute counts
        // as removed.
        List<String> newAttributes = new LinkedList<String>();
        List<String> newDataIds = new LinkedList<String>();

        // The old list is kept aside for the diff in handleResourceMetadataChanged.
        List<String> oldDataIds = this.dataIds;

        if (metadata != null && metadata.length() > 0) {
            // For example, "a,b" gives attributes [a, b] and two data ids; Arrays.asList returns a
            // fixed-size list.
            newAttributes = Arrays.asList(metadata.split(","));
            for (String attribute : newAttributes) {
                String dataId = buildDataId(this.resourceMeta.getDomain(),
                    this.resourceMeta.getResourceId(), attribute);
                newDataIds.add(dataId);
            }
        }

        // Both lists are assigned before the handler runs, because the handler reads the new data
        // ids back through ResourceMetadataManager.getDataIdsByResource.
        this.attributes = newAttributes;
        this.dataIds = newDataIds;

        // Before initialization there is no value map to reconcile; initResourceValue later builds
        // it from the current data ids.
        if (this.resourceMeta.isInitialized()) {
            try {
                ResourceValueManager.getInstance().handleResourceMetadataChanged(this.resourceMeta,
                    oldDataIds);
            } catch (Exception e) {
                // Failures are only logged, so the new lists stay in place even if reconciliation
                // fails.
                DrmLogger.log_file.error(
                    "Handle resource metadata changed event error. resource = " + this.resourceMeta,
                    e);
            }
        }
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public List<String> getDataIds() {
        return dataIds;
    }

    private String buildDataId(String domain, String resourceId, String attribute) {
        // For example, domain "d", resource "r" and attribute "a" give
        // "d:name=r.a,version=3.0@DRM".
        return String.format("%s:name=%s.%s,version=3.0@DRM", domain, resourceId, attribute);
    }
}
