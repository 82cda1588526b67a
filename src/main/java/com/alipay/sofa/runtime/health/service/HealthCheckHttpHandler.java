/*
 * Answers health check HTTP requests. It reads the query parameters that ParameterParsingFilter
 * stored on the exchange, turns them into report options, and writes HealthCheckReporter's report
 * as a 200 response. The nocheck and ignore flags short-circuit before any check runs, returning
 * an empty body or a canned passing report. Absent parameters give a detailed plain-text report
 * with every stage at its default.
 */
package com.alipay.sofa.runtime.health.service;

import com.alipay.sofa.runtime.health.HealthCheckReporter;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.google.common.base.Strings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Http handler provides health check service.
 */
public class HealthCheckHttpHandler implements HttpHandler {
    /**
     * The reporter is fetched from the framework's injector when the handler is constructed, so
     * the injector must already be set by then.
     */
    private HealthCheckReporter         reporter       = SofaFrameworkHolder.injector.getInstance(HealthCheckReporter.class);

    private final String                        ignoreKey      = "ignore";
    private final String                        stagesKey      = "stages";
    private final String                        listSeparator  = ",";
    private final String                        pairSeparator  = ":";
    private final String                        showDetailsKey = "showDetails";
    private final String                        formatKey      = "format";
    private final String                        nocheckKey     = "nocheck";

    @Override
    public void handle(HttpExchange exchange) throws IOException {

        String response = buildResponse(exchange);
        // The declared length is the byte count from the same default-charset encoding that is
        // written. A length of 0, as for the empty nocheck response, makes HttpServer use chunked
        // encoding, which closing the stream then ends with no body.
        exchange.sendResponseHeaders(200, response.getBytes().length);
        OutputStream os = exchange.getResponseBody();
        os.write(response.getBytes());
        os.close();
    }

    @SuppressWarnings("unchecked")
    private String buildResponse(HttpExchange httpServerExchange) {

        // The map is the one ParameterParsingFilter stored; the attribute is null only if that
        // filter did not run for this exchange.
        Map<String, String> parameters = (Map<String, String>) httpServerExchange.getAttribute("parameters");

        // Defaults: details shown, plain text, and an empty stages map, so every handler uses its
        // default ignore setting.
        boolean showDetails = true;
        boolean json = false;
        Map<String, Boolean> stages = new HashMap<>();
        String str;
        if (null != parameters) {
            str = parameters.get(nocheckKey);
            // nocheck=true wins over every other parameter and returns an empty 200 response
            // without running any check.
            if (str != null && "true".equalsIgnoreCase(str)) {
                return "";
            }

            str = parameters.get(ignoreKey);
            if (str != null && "true".equalsIgnoreCase(str)) {
                return ignoredReport();
            }

            str = parameters.get(showDetailsKey);
            // Only the word false, in any case, hides details; any other value keeps them.
            if (str != null && "false".equalsIgnoreCase(str)) {
                showDetails = false;
            }

            str = parameters.get(formatKey);
            if (str != null && "json".equalsIgnoreCase(str)) {
                json = true;
            }

            str = parameters.get(stagesKey);
            // For example, stages=biz-callback:false disables that stage for this request only.
            if (!Strings.isNullOrEmpty(str)) {
                stages = parseStages(str);
            }
        }
        return reporter.generateReport(stages, showDetails, json);
    }

    /**
     * 解析stages参数
     * @param str 阶段名称列表（start1:true,start2:false,start3)
     */
    private Map<String, Boolean> parseStages(String str) {
        Map<String, Boolean> stages =  new HashMap<>();
        if (!Strings.isNullOrEmpty(str)) {
            // Each comma-separated entry is name or name:flag. For example,
            // start1:true,start2:false,start3 gives start1→true, start2→false, start3→true, with
            // names lowercased.
            String[] stageLists = str.split(listSeparator);
            for (String stage : stageLists) {
                String[] pair = stage.split(pairSeparator);
                if (1 == pair.length) {
                    stages.put(pair[0].toLowerCase(), true);
                } else if (2 == pair.length) {
                    // Boolean.parseBoolean treats anything other than true, ignoring case, as
                    // false, so start1:yes disables start1.
                    stages.put(pair[0].toLowerCase(), Boolean.parseBoolean(pair[1]));
                } else {
                    // An entry with two or more colons, such as a:b:c, throws here, and the
                    // exception leaves handle before any response headers are sent.
                    throw new RuntimeException("输入参数有误：" + str);
                }
            }
        }
        return stages;
    }

    private String ignoredReport() {
        // Reports passed and one line per app name without running any handler; it is plain text
        // even when format=json was asked for.
        StringBuilder builder = new StringBuilder("passed:true\n");
        for (String appName : SofaFrameworkHolder.sofaFramework.getSofaFrameworkAppNames()) {
            builder.append("appname:").append(appName).append(",ignore:true\n");
        }
        return builder.toString();
    }
}
