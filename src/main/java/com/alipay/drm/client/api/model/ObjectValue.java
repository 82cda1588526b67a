/*
 * Extends a JMX ObjectName so that getDomain always reports the fixed name "sofa", while getValue
 * returns the domain actually parsed from the name. For example, new ObjectValue("app:type=Cache")
 * gives getDomain() "sofa" and getValue() "app". equals and hashCode delegate to ObjectName
 * unchanged.
 */
package com.alipay.drm.client.api.model;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * ObjectName定制类，getDomain返回固定的定制名称空间，getValue返回原始domain
 *
 */
public class ObjectValue extends ObjectName {

	// 定制名称空间
	private String                    domain     = "sofa";

	/**
	 * serialVersionUID
	 */
	private static final long         serialVersionUID = -3577592618366972123L;

	/**
	 * @param name
	 * @throws MalformedObjectNameException
	 */
	public ObjectValue(String name) throws MalformedObjectNameException {
		super(name);
	}

	/**
	 * @param domain
	 * @param key_property_list
	 * @throws MalformedObjectNameException
	 */
	public ObjectValue(String domain, Hashtable<String, String> key_property_list) throws MalformedObjectNameException {
		super(domain, key_property_list);
	}

	/**
	 * @param domain
	 * @param key
	 * @param value
	 * @throws MalformedObjectNameException
	 */
	public ObjectValue(String domain, String key, String value) throws MalformedObjectNameException {
		super(domain, key, value);
	}

	/**
	 * Reads the parsed domain through super, so it bypasses the getDomain override below.
	 */
	public String getValue() {
		return super.getDomain();
	}

	/**
	 * Returns the private field instead of the parsed domain, so callers of getDomain see "sofa"
	 * whatever domain the name string held.
	 */
	@Override
	public String getDomain() {
		return domain;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.management.ObjectName#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		return super.equals(object);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.management.ObjectName#hashCode()
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
