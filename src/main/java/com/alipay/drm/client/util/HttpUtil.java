/*
 * Fetches one value over HTTP and fills both a DrmValue and the caller's HttpLogContext.
 * queryDrmValue builds the URL with query, picks the body charset with encoding, reads the whole
 * body with read, then splits the text into a version and a string value. Any exception, including
 * a first line that is not an integer or an unknown charset name, is logged and sets version -1
 * and the request-error code, and the connection is disconnected on every path.
 */
package com.alipay.drm.client.util;

import com.alipay.drm.client.assembly.DrmValue;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logger.HttpLogContext;
import com.alipay.drm.client.logger.constants.LoggerConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Queries the data server: GET url?params. The answer is plain text: the version on the first
 * line, then the value (followed by "@DRM" when the version is above 0). Result code 00 when the
 * server answered so, 03 otherwise (the value's version then stays -1).
 */
public class HttpUtil {

    /**
     * Both timeouts are in milliseconds; exceeding either throws and ends in the catch below.
     */
    private static final int CONNECT_TIMEOUT = 3000;

    private static final int READ_TIMEOUT    = 5000;

    public static DrmValue queryDrmValue(String url, Map<String, String> params,
                                         HttpLogContext logContext) {
        DrmValue value = new DrmValue();
        HttpURLConnection connection = null;
        try {
            // Parameters with null values are dropped, and an empty map still leaves a trailing
            // "?" on the URL.
            connection = (HttpURLConnection) new URL(url + "?" + query(params)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int code = connection.getResponseCode();
            logContext.setHttpResponseCode(String.valueOf(code));
            logContext.setResponseServer(connection.getHeaderField("Server"));
            String encoding = encoding(connection.getContentType());
            logContext.setResponseEncoding(encoding);
            // Any status other than 200 returns before the body is read, with no version or value
            // set here.
            if (code != 200) {
                logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
                return value;
            }
            byte[] body = read(connection.getInputStream());
            logContext.setHttpResponseLength(body.length);
            String text = new String(body, encoding);
            // Only the first newline splits: "5\nabc\n" gives version 5 and value "abc\n", and "5"
            // alone gives version 5 and a null value; trim drops a "\r" before the newline from
            // the version.
            int lineEnd = text.indexOf('\n');
            String rest = lineEnd < 0 ? "" : text.substring(lineEnd + 1);
            value.setVersion(Integer.parseInt((lineEnd < 0 ? text : text.substring(0, lineEnd))
                .trim()));
            value.setStringValue(rest.isEmpty() ? null : rest);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
        } catch (Exception e) {
            DrmLogger.log_monitor.error("Query drm value from " + url + " failed", e);
            value.setVersion(-1);
            logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return value;
    }

    /**
     * Keys and values are form-encoded in UTF-8, so {a="x y", b=null} becomes "a=x+y"; pair order
     * follows the map's iteration order.
     */
    private static String query(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * The charset key is matched case-insensitively and its value taken as written, so
     * "text/plain; Charset=GBK" gives "GBK"; without one the body is decoded as UTF-8.
     */
    private static String encoding(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length());
                }
            }
        }
        return "UTF-8";
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops at end of stream (-1) or a zero-byte read, and the stream is closed in
            // the finally even when a read throws.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
