/*
 * Holds a dataId's raw string value with its version: -1 means not loaded and 0 means the remote
 * data was empty.
 */
package com.alipay.drm.client.assembly;

public class DrmValue {
	
	private String stringValue;
	
	private int version = -1;
	
	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
