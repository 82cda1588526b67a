/*
 * Bundles everything the holder keeps per dataId: the loaded value, the acknowledgement and the
 * attributes subscribed to it. A new instance starts with version -1 in both its value and its
 * ack, which the holder and ResourceInitializer read as not yet loaded.
 */
package com.alipay.drm.client.assembly;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalValueCache {
	
	private String dataId;
	
	private DrmValue drmValue = new DrmValue();
	
	private DrmAck drmAck = new DrmAck();
	
	/**
	 * Copy-on-write, so a caller iterating the list from getAttributeList sees a snapshot while
	 * the holder adds or removes entries. setAttributeList swaps in whatever list it is given.
	 */
	private List<DistributedResourceAttribute> attributeList = new CopyOnWriteArrayList<DistributedResourceAttribute>();
	
	public void addAttribute(DistributedResourceAttribute attribute) {
    	attributeList.add(attribute);
    }
	
	public void removeAttribute(DistributedResourceAttribute attribute) {
		attributeList.remove(attribute);
    }
    
    public List<DistributedResourceAttribute> getAttributeList() {
    	return attributeList;
    }
    
    public void setAttributeList(List<DistributedResourceAttribute> attributeList) {
		this.attributeList = attributeList;
	}

	public DrmValue getDrmValue() {
		return drmValue;
	}

	public void setDrmValue(DrmValue drmValue) {
		this.drmValue = drmValue;
	}

	public String getDataId() {
		return dataId;
	}
	
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public DrmAck getDrmAck() {
		return drmAck;
	}

	public void setDrmAck(DrmAck drmAck) {
		this.drmAck = drmAck;
	}
}
