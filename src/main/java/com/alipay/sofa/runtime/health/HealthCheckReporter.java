/*
 * Builds the health report that HealthCheckHttpHandler serves. For each application known to the
 * framework, it creates a HealthCheckContext, runs each injected check handler in stage-name order
 * unless that handler is ignored, and collects the context's printed result. The overall verdict
 * is the AND of every application's result. buildReport renders that verdict, and optionally the
 * per-application reports, as plain text or JSON. Whether a handler is ignored depends first on
 * the application's configuration, then on the caller's stages map.
 */
package com.alipay.sofa.runtime.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spi.health.HealthCheckContext;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 构造健康检查报告
 */
public class HealthCheckReporter {

    /**
     * setCheckHandlers keeps this list sorted by stage name, and handlers run in that order.
     */
    private List<CheckHandler> handlers = new ArrayList<>();

    /**
     * stages maps lowercased stage names to run (true) or skip (false); stages absent from it fall
     * back to each handler's default.
     */
    public String generateReport(Map<String, Boolean> stages, boolean showDetails, boolean json) {
        boolean passed = true;
        List<String> reports = new ArrayList<>();
        for (String appName : SofaFrameworkHolder.sofaFramework.getSofaFrameworkAppNames()) {
            HealthCheckContext context = new HealthCheckContext(appName, json);
            try {
                for (CheckHandler handler : handlers) {
                    if (isHandlerIgnored(stages, handler, context.getAppName())) {
                        // A skipped stage still leaves a passing "ignored" entry, so the report
                        // lists every stage.
                        context.appendMsg(handler.getStage(), "ignored", true, "ignored");
                        continue;
                    }
                    handler.check(context);
                }
                reports.add(context.printResult());
                // Once any application fails, passed stays false for the rest of the loop.
                passed = passed && context.isPassed();
            } catch (Throwable t) {
                context.appendMsg("EXCEPTION", appName, false, t.getMessage());
                reports.add(context.printResult());
                passed = false;
            }
        }
        return buildReport(passed, showDetails, json, reports);
    }

    private String buildReport(boolean passed, boolean showDetails, boolean json,List<String> reports) {
        StringBuilder builder = new StringBuilder();
        // With two reports A and B, the detailed JSON output is
        // {"passed":true,\n"reports":[A,\nB]\n}\n.
        if (json) {
            builder.append("{\"passed\":").append(passed);
            if (showDetails) {
                // With no applications the loop never runs, so detailed JSON is just
                // {"passed":true} with no reports key.
                if (reports.isEmpty()) {
                    builder.append("}\n");
                } else {
                    builder.append(",\n\"reports\":[");
                    // Every report but the last gets a trailing comma and newline; the last one
                    // closes the array, which is why the empty list needs its own branch.
                    for (int index = 0; index < reports.size()-1;index++) {
                        builder.append(reports.get(index)).append(",\n");
                    }
                    builder.append(reports.get(reports.size()-1)).append("]\n}\n");
                }
            } else {
                builder.append("}\n");
            }
        } else {
            // Plain text puts the verdict line first, then each report on its own line when
            // details are requested.
            builder.append("passed:").append(passed).append('\n');
            if (showDetails) {
                for (String report : reports) {
                    builder.append(report).append('\n');
                }
            }
        }
        return builder.toString();
    }

    public boolean isHandlerIgnored(Map<String, Boolean> stages, CheckHandler handler, String appName) {
        // Configuration-level skipping wins over the request: if the handler reports itself
        // ignored for the app, a stages entry of true cannot re-enable it.
        if (handler.isIgnored(getAppConfiguration(appName))) {
            return true;
        }
        // Both sides are lowercased, matching the keys parseStages builds, so a request naming
        // Biz-Callback matches the biz-callback stage.
        String stage = handler.getStage().toLowerCase();
        boolean ignore = handler.getDefaultIgnore();
        // An explicit entry overrides the default. For example, biz-callback:false sets ignore to
        // true, and start1:true runs a stage whose default is ignored.
        if (stages.containsKey(stage)) {
            ignore = !stages.get(stage);
        }
        return ignore;
    }

    @Inject
    public void setCheckHandlers(Set<CheckHandler> checkHandlers) {
        // A null set leaves the handler list unchanged.
        if (checkHandlers == null) {
            return;
        }
        for (CheckHandler handler : checkHandlers) {
            handlers.add(handler);
        }
        // Sorting by the raw stage string makes the run order lexicographic and case-sensitive;
        // the list is re-sorted on each call.
        Collections.sort(handlers, new Comparator<CheckHandler>() {
            public int compareByStage(CheckHandler handler1, CheckHandler handler2) {
                return handler1.getStage().compareTo(handler2.getStage());
            }

            @Override
            public int compare(CheckHandler o1, CheckHandler o2) {
                return compareByStage(o1, o2);
            }
        });

    }

    private AppConfiguration getAppConfiguration(String appName) {
        // Looks up the runtime context registered under the app name; isHandlerIgnored calls this
        // once per handler per application.
        return SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext(appName).getAppConfiguration();
    }
}
