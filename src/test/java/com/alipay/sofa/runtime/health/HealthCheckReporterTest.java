/*
 * Covers two health-reporting cases. First, an HTTP health-check service started on a port that is
 * already bound must return without throwing. Second, a reporter over a framework holding two apps
 * must produce JSON with one report per app, and a top-level passed flag when details are off. The
 * framework is put in the static SofaFrameworkHolder only for the report, and the previous one is
 * restored in finally so other tests see the holder unchanged.
 */
package com.alipay.sofa.runtime.health;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alipay.sofa.runtime.health.service.HttpHealthCheckService;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.health.CheckHandler;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;

import launcher.AppRuntime;
import launcher.Framework;
import launcher.PropertiesAppConfiguration;

import org.junit.Test;

public class HealthCheckReporterTest {

    @Test
    public void aHealthCheckPortInUseLeavesTheStartGoingOn() throws Exception {
        // Port 0 lets the OS pick a free port; keeping the socket open holds that port while start
        // runs, and the test passes only if start doesn't throw.
        try (ServerSocket taken = new ServerSocket(0)) {
            new HttpHealthCheckService().start(taken.getLocalPort());
        }
    }

    @Test
    public void jsonReportOfTwoAppsIsValidJson() {
        Framework framework = new Framework(null);
        for (String app : new String[] { "one", "two" }) {
            // Each app gets the test class loader and an empty configuration; the last constructor
            // argument is left null.
            framework.addApp(new AppRuntime(app, getClass().getClassLoader(),
                new PropertiesAppConfiguration(new HashMap<String, String>()), null));
        }
        SofaFramework previous = SofaFrameworkHolder.sofaFramework;
        SofaFrameworkHolder.setSofaFramework(framework);
        try {
            HealthCheckReporter reporter = new HealthCheckReporter();
            reporter.setCheckHandlers(Collections.<CheckHandler> singleton(
                new BizCallbackCheckHandler()));
            // The first flag asks for per-app details, as the false call below shows; with it on,
            // the reports array holds one entry for each of the two apps.
            String report = reporter.generateReport(new HashMap<String, Boolean>(), true, true);
            assertEquals(2, JSON.parseObject(report).getJSONArray("reports").size());
            // without details, the passed flag alone
            assertEquals(true, JSON.parseObject(reporter.generateReport(
                new HashMap<String, Boolean>(), false, true)).getBoolean("passed"));
        } finally {
            SofaFrameworkHolder.setSofaFramework(previous);
        }
    }
}
