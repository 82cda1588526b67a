/*
 * Parses each request's query string into a name-to-value map and stores it on the exchange as the
 * parameters attribute. It then passes the exchange down the filter chain, where
 * HealthCheckHttpHandler reads that attribute.
 */
package com.alipay.sofa.runtime.health.service;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Filter对http请求的配置进行解析，以便后续handle函数，处理http请求
 *
 */
public class ParameterParsingFilter extends Filter {

    @Override
    public String description() {
        return "Parses the requested URI for parameters";
    }

    @Override
    public void doFilter(HttpExchange httpExchange, Chain chain) throws IOException {
        // Parsing must come before chain.doFilter, because the handler runs inside that call.
        parseParameters(httpExchange);
        chain.doFilter(httpExchange);
    }

    private void parseParameters(HttpExchange httpExchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        URI requestedUri = httpExchange.getRequestURI();
        // The raw query keeps its percent escapes, so splitting on & and = happens before decoding
        // and an encoded %26 or %3D stays inside its value. For example, stages=a%3Atrue%2Cb
        // yields stages → a:true,b.
        String query = requestedUri.getRawQuery();
        parseQuery(query, parameters);
        // The map is stored even when there is no query, so the handler then sees an empty map.
        httpExchange.setAttribute("parameters", parameters);
    }

    private void parseQuery(String query, Map<String, String> parameters) throws UnsupportedEncodingException {
        if (query != null) {
            String[] pairs = query.split("[&]");
            for (String pair : pairs) {
                // Only the first two pieces are used: a=b=c keeps value b. A bare flag or a= has
                // no value and is dropped, and a repeated key keeps its last value.
                String[] param = pair.split("[=]");
                String key = null;
                String value = null;
                if (param.length > 0) {
                    // URLDecoder类将每个字符按照指定的编码规则进行解码,避免参数出现特殊字符异常。
                    key = URLDecoder.decode(param[0], System.getProperty("file.encoding"));
                }
                if (param.length > 1) {
                    value = URLDecoder.decode(param[1], System.getProperty("file.encoding"));
                }
                if (null != key && null != value) {
                    parameters.put(key, value);
                }
            }
        }
    }
}
