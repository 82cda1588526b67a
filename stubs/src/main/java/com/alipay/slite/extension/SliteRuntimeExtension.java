// Stand-in for the lite container's SPI (com.alipay.slite), which no registry serves: written
// from its callers; an extension of the container, found through META-INF/services.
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
