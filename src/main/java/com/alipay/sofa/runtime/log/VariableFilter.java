/*
 * Reads a whole stream as text in a given charset (UTF-8 when null), replaces ${name} placeholders
 * from a map, and returns the result as a new stream in that same charset. detectEncoding can pick
 * the charset from an XML declaration first. A shared instance comes from getInstance.
 */
package com.alipay.sofa.runtime.log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Replaces each ${name} in a text with the value of name in the given variables. A name without
 * a value is left as it is.
 */
public class VariableFilter {

    private static final VariableFilter INSTANCE         = new VariableFilter();

    private static final String         DEFAULT_ENCODING = "UTF-8";

    /**
     * The name may not contain $, { or }, so in ${a${b}} only the inner ${b} matches.
     */
    private static final Pattern        VARIABLE         = Pattern.compile("\\$\\{([^${}]+)\\}");

    private static final Pattern        XML_ENCODING     = Pattern
                                                             .compile("<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");

    public static VariableFilter getInstance() {
        return INSTANCE;
    }

    public InputStream evaluate(Map<String, String> variables, InputStream in, String encoding)
                                                                                            throws UnsupportedEncodingException {
        String charset = encoding == null ? DEFAULT_ENCODING : encoding;
        String text;
        try {
            text = new String(IOUtils.toByteArray(in), charset);
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = variables == null ? null : variables.get(matcher.group(1));
            matcher.appendReplacement(result,
                Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return new ByteArrayInputStream(result.toString().getBytes(charset));
    }

    /**
     * @return the encoding that the XML declaration names, or UTF-8
     */
    public static String detectEncoding(InputStream in) throws IOException {
        byte[] head = new byte[200];
        // read returns -1 on an empty stream; clamping it to 0 gives the String constructor a
        // valid length. Only the bytes this single read returns, at most 200, are searched.
        int length = Math.max(in.read(head), 0);
        // ISO-8859-1 maps each byte to one char, so the ASCII declaration matches whatever the
        // file's real encoding is.
        Matcher matcher = XML_ENCODING.matcher(new String(head, 0, length, "ISO-8859-1"));
        return matcher.find() ? matcher.group(1) : DEFAULT_ENCODING;
    }
}
