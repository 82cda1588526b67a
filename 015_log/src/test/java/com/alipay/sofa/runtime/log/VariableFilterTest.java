package com.alipay.sofa.runtime.log;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class VariableFilterTest {

    @Test
    public void replacesKnownVariablesAndKeepsTheOthers() throws Exception {
        byte[] xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a v=\"${name}\" w=\"${other}\"/>"
            .getBytes(StandardCharsets.ISO_8859_1);
        String encoding = VariableFilter.directEncoding(new ByteArrayInputStream(xml));
        assertEquals("ISO-8859-1", encoding);
        String filtered = IOUtils.toString(
            VariableFilter.getInstance().evaluate(Collections.singletonMap("name", "caf\u00e9"),
                new ByteArrayInputStream(xml), encoding), StandardCharsets.ISO_8859_1);
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a v=\"caf\u00e9\" w=\"${other}\"/>",
            filtered);
    }
}
