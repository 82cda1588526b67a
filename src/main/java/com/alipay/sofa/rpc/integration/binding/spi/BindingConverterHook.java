package com.alipay.sofa.rpc.integration.binding.spi;

import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

import org.w3c.dom.Element;

/**
 * binding converter hook
 */
public interface BindingConverterHook<T extends BindingParam> {

	/**
	 * create parameter
	 * @param element Dom Element
	 * @param context binding convert context
	 * @return param
	 */
	T createParameter(Element element, BindingConverterContext context);

	/**
	 * post process parameter
	 * @param param
	 * @param element
	 * @param context
	 */
	void postProcessParameter(T param, Element element, BindingConverterContext context);
}
