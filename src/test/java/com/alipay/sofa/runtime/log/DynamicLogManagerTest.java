/*
 * Creates a DynamicLogManager rooted in a temporary folder with one configured entry for the rpc
 * name. It writes one line through a configured log name and one through an unconfigured one, then
 * checks that each line lands in its expected file under the sofa subfolder.
 */
package com.alipay.sofa.runtime.log;

import static org.junit.Assert.assertTrue;

import com.alipay.sofa.runtime.spi.logs.DynamicLogName;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicLogManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void eachNameWritesItsOwnOrItsConfiguredFile() throws Exception {
        DynamicLogManager manager = new DynamicLogManager("test.", temp.getRoot().getPath(),
            "rpc:hour:rpc-digest.log");
        manager.getLog(new DynamicLogName("rpc", "rpc.log")).info("to the configured file");
        manager.getLog(new DynamicLogName("boot", "boot.log")).info("to the default file");

        // Both files are created in a sofa folder under the given root, not in the root itself.
        File sofa = new File(temp.getRoot(), "sofa");
        assertTrue(new String(Files.readAllBytes(new File(sofa, "rpc-digest.log").toPath()))
            .contains("to the configured file"));
        assertTrue(new String(Files.readAllBytes(new File(sofa, "boot.log").toPath()))
            .contains("to the default file"));
    }
}
