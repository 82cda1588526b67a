/*
 * Records the last version acknowledged for a dataId and when it was acknowledged; version -1
 * means nothing has been acknowledged yet.
 */
package com.alipay.drm.client.assembly;

import java.util.Date;

public class DrmAck {
	
	private int version = -1;
	
	private Date ackTime;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getAckTime() {
		return ackTime;
	}

	public void setAckTime(Date ackTime) {
		this.ackTime = ackTime;
	}

	@Override
	public String toString() {
		return "DrmAck{" +
				"version=" + version +
				", ackTime=" + ackTime +
				'}';
	}
}
