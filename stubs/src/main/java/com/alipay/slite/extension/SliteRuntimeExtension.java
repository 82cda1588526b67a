/* Stand-in for the outside slite container SPI (not served by any registry): an extension of the container, found through META-INF/services. */
package com.alipay.slite.extension;

import java.util.List;
import java.util.Map;

public interface SliteRuntimeExtension {

    /**
     * The extension's objects by the extension point they serve (e.g. the runtime event
     * listeners under SofaRuntimeEventListener, the after-process hooks under
     * AfterProcessExtension).
     */
    Map<Class, List<Object>> extensionMap();
}
