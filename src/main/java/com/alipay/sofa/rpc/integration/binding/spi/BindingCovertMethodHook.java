package com.alipay.sofa.rpc.integration.binding.spi;

import org.w3c.dom.Element;

/**
 * method info hook
 */
public interface BindingCovertMethodHook<T> {
	/**
	 * create method info
	 * @return method info
	 */
	T createMethodInfo();
	/**
	 * post process method info
	 */
	void postProcessMethodInfo(Element methodElement, T methodInfo, boolean isRef);
}
