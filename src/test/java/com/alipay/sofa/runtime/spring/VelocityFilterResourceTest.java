/*
 * Wraps an in-memory XML resource in a VelocityFilterResource with greeting=hi. It checks that
 * reading the filtered stream gives the template with ${greeting} replaced, and that the wrapped
 * resource's stream was closed along the way. The anonymous resource overrides getInputStream so
 * that closing its stream sets a flag.
 */
package com.alipay.sofa.runtime.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

public class VelocityFilterResourceTest {

    @Test
    public void anXmlIsFilteredAndItsStreamClosed() throws Exception {
        final AtomicBoolean closed = new AtomicBoolean();
        ByteArrayResource xml = new ByteArrayResource("<beans>${greeting}</beans>"
            .getBytes(StandardCharsets.UTF_8)) {
            @Override
            public InputStream getInputStream() {
                // Each call returns a fresh stream over the same bytes, and closing it only
                // records that close happened.
                return new ByteArrayInputStream(getByteArray()) {
                    @Override
                    public void close() {
                        closed.set(true);
                    }
                };
            }
        };
        VelocityFilterResource filtered = new VelocityFilterResource("app.xml", xml,
            Collections.singletonMap("greeting", "hi"), null);

        assertEquals("<beans>hi</beans>", IOUtils.toString(filtered.getInputStream(),
            StandardCharsets.UTF_8));
        // IOUtils.toString doesn't close the filtered stream, so a set flag shows the filter
        // itself closed the source stream.
        assertTrue(closed.get());
    }
}
