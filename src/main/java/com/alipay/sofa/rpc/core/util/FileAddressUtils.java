package com.alipay.sofa.rpc.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The local registry file: one line serviceName=providerURL per service, shared by the
 * applications of this host. Its path is the setting rpc_local_registry_file (default
 * ~/localFileRegistry/localRegistry.properties).
 */
public class FileAddressUtils {

    public static final String LOCAL_REGISTRY_FILE = "rpc_local_registry_file";

    /**
     * @return the provider URL the file holds for the service, or null
     */
    public static String readServiceURL(String appName, String serviceName) {
        return read(getFile(appName)).getProperty(serviceName);
    }

    /**
     * Adds the services to the file, over those of the same name it holds.
     */
    public static synchronized void writeServices(String appName, Map<String, String> services) {
        File file = getFile(appName);
        Properties properties = read(file);
        properties.putAll(services);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "local registry");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private static File getFile(String appName) {
        return new File(ConfigUtil.getAppPropertyConfig(appName, LOCAL_REGISTRY_FILE,
            System.getProperty("user.home") + "/localFileRegistry/localRegistry.properties"));
    }

    private static Properties read(File file) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return properties;
    }
}
