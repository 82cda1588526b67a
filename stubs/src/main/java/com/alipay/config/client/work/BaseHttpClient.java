/* Stand-in for the outside config registry client (not served by any registry): its HTTP look-ups. */
package com.alipay.config.client.work;

import com.alipay.config.common.dataobject.NCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.ConfregWire;

/**
 * GET {url}/confreg/command with the command's name and arguments; the answer is a list of data
 * ("L" then one datum a line), one datum ("V") or nothing ("N").
 */
public class BaseHttpClient {

    private final String url;

    private BaseHttpClient(String url) {
        this.url = url;
    }

    public static BaseHttpClient createHttpClient(String url) {
        return new BaseHttpClient(url);
    }

    public Object getResponse(NCommand command) throws IOException {
        StringBuilder query = new StringBuilder(url).append("/confreg/command?name=").append(
            ConfregWire.encode(command.getName()));
        for (Object arg : command.getArgs()) {
            query.append("&arg=").append(ConfregWire.encode(String.valueOf(arg)));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(query.toString())
            .openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Config registry answered " + connection.getResponseCode()
                                      + " to " + command.getName());
            }
            String[] lines = read(connection.getInputStream()).split("\n");
            if ("V".equals(lines[0])) {
                return ConfregWire.object(ConfregWire.decode(lines[1]));
            }
            if ("L".equals(lines[0])) {
                List<Object> data = new ArrayList<Object>();
                for (int i = 1; i < lines.length; i++) {
                    data.add(ConfregWire.object(ConfregWire.decode(lines[i])));
                }
                return data;
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
