/* Stand-in for the outside config registry (not served by any registry): its wire format. */
package standin;

import com.alipay.config.common.protocol.NSwizzle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Shared by the client stand-in (com.alipay.config.*) and the stand-in server. One line per
 * message, fields separated by a space and URL-encoded. A datum is "s:" + text for a String, "w:" +
 * base64 bytes for a datum wrapped in NSwizzle.
 */
public class ConfregWire {

    public static String line(List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(encode(field));
        }
        return sb.toString();
    }

    public static List<String> fields(String line) {
        List<String> fields = new ArrayList<String>();
        for (String field : line.split(" ")) {
            fields.add(decode(field));
        }
        return fields;
    }

    /** A String travels as text, an NSwizzle as its bytes, anything else is serialized first. */
    public static String datum(Object data) {
        if (data instanceof String) {
            return "s:" + data;
        }
        NSwizzle swizzle = data instanceof NSwizzle ? (NSwizzle) data : NSwizzle.wrap(data);
        return "w:" + Base64.getEncoder().encodeToString(swizzle.getBytes());
    }

    public static Object object(String datum) {
        if (datum.startsWith("w:")) {
            return new NSwizzle(Base64.getDecoder().decode(datum.substring(2)));
        }
        return datum.substring(2);
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
