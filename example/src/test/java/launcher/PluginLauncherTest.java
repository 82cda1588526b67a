/*
 * Starts the sample application once through a Launcher and drives the dynamic resource plug-in in
 * two ways: by firing the application-started event at it and by typing commands on its console.
 * console joins the given lines with newlines into an in-memory input, lets the plug-in container
 * run them, and returns everything printed as UTF-8. number maps a resource id to its row number
 * in the drmall table, so the update commands do not depend on row order. All tests share the one
 * launcher, so its registered resources are the same in each.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in through the launcher: the heartbeat's updates back on at application start, and the
 * console's commands typed on the launcher's input.
 */
public class PluginLauncherTest {

    private static Launcher launcher;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("sofa_runtime_health_check_port", String.valueOf(LauncherTest.freePort()));
        for (String setting : new String[] { "drm_rmi_port", "drm_tr_port", "confreg_port",
                "confreg_http_port" }) {
            System.setProperty(setting, String.valueOf(LauncherTest.freePort()));
        }
        launcher = new Launcher();
        launcher.start(new File("target/sample/classes"));
    }

    @Test
    public void heartbeatBackOnAtApplicationStart() throws Exception {
        // Unlike the container started alone, a full application start leaves the heartbeat's
        // updates allowed.
        assertTrue(PluginContainerTest.heartbeatAllowsUpdates());
        // Turning the heartbeat off first makes the assertion below show that the started event
        // itself switches it back on.
        DRMClient.getInstance().disableHeartbeatModule();
        launcher.fire(SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED);
        assertTrue(PluginContainerTest.heartbeatAllowsUpdates());
    }

    @Test
    public void drmallListsAndUpdatesBothApis() throws Exception {
        String table = console("drmall");
        // The table starts with a header row, then one row per resource with number, version, app,
        // domain and id; "da" must print exactly the same table.
        assertTrue(table, table.startsWith("num  version app          domain               id\n"));
        assertTrue(table, table.contains("3.0     sample       Alipay.sample        sample.dynamicConfig\n"));
        assertTrue(table, table.contains("1.0     sample       Alipay.sample        sample.legacySettings\n"));
        assertEquals(table, console("da"));

        String config = number(table, "sample.dynamicConfig");
        // With only a number, drmall prints the resource id followed by each attribute and its
        // current value.
        assertEquals("sample.dynamicConfig\n greeting = Hello\n timeoutMillis = 1000\n\n",
            console("drmall " + config));
        // With a key=value pair, the command prints the id, then the attribute's value before and
        // after the update.
        assertEquals("sample.dynamicConfig\n更新前：timeoutMillis = 1000\n更新后：timeoutMillis = 2500\n\n\n",
            console("drmall " + config + " timeoutMillis=2500"));
        assertEquals("sample.legacySettings\n更新前：maxRetries = 3\n更新后：maxRetries = 9\n\n\n",
            console("da " + number(table, "sample.legacySettings") + " maxRetries=9"));
    }

    @Test
    public void drmListsTheAppsResourcesAndTheOldApisOnes() throws Exception {
        // With an app name, the command lists that app's resources plus the old-API ones, so an
        // unknown app still shows sample.legacySettings. With no argument it prints a hint
        // pointing to drmall.
        String table = console("drm sample");
        assertTrue(table, table.contains("sample.dynamicConfig"));
        assertTrue(table, table.contains("sample.legacySettings"));
        table = console("drm nosuchapp");
        assertFalse(table, table.contains("sample.dynamicConfig"));
        assertTrue(table, table.contains("sample.legacySettings"));
        assertEquals("可以试试drmall(da)命令查看所有drm资源。\n", console("drm"));
    }

    @Test
    public void wrongNumbersAndPairsGetAnAnswer() throws Exception {
        // Line count minus the header row gives the highest valid number; rows + 1 is the first
        // one out of range.
        int rows = console("da").split("\n").length - 1;
        assertEquals("序号越界，最大序号为" + rows + "\n", console("da " + (rows + 1)));
        assertEquals("id必须为数字.\n", console("da x"));
        // "a=" has an empty value and is rejected as a malformed key=value pair.
        assertEquals("更新drm属性的格式错误：a=，应该为key=value.\n", console("da 1 a="));
    }

    /** what the console prints for the lines */
    private static String console(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // join waits at most 10000 ms for the console to finish reading the input, after which
        // whatever was printed so far is returned.
        launcher.getPluginContainer().console(
            new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)),
            new PrintStream(out, true, "UTF-8")).join(10000);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** the number of a resource in a table */
    private static String number(String table, String id) {
        // Matching on " " + id makes the id the last column of the row; the text before the row's
        // first space is its number, e.g. a row starting "2 " yields "2".
        for (String row : table.split("\n")) {
            if (row.endsWith(" " + id)) {
                return row.substring(0, row.indexOf(' '));
            }
        }
        // Fails the test with the whole table when no row ends with the id.
        throw new AssertionError(id + " not in " + table);
    }
}
