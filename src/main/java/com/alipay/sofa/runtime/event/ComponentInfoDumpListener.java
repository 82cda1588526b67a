/*
 * Writes a listing of the registered components to the boot log when the application-started
 * runtime event arrives. handleEvent passes the event's runtime context to dump. dump asks that
 * context's component manager for each component type and logs the type name with its component
 * count. It then logs each component's multi-line dump one line at a time, all framed by banner
 * lines.
 */
package com.alipay.sofa.runtime.event;

import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;

import java.util.Collection;

/**
 * Component dump logger
 */
public class ComponentInfoDumpListener implements SofaRuntimeEventListener {

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Only the application-started event triggers a dump; every other event type is declined.
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        dump(event.sofaRuntimeContext);
    }

    public void dump(SofaRuntimeContext sofaRuntimeContext) {
        DynamicLogger bootLogger = sofaRuntimeContext.getDynamicLogger(DynamicLogName.BOOT_LOG);
        bootLogger.info("===========================================================================");
        bootLogger.info("|                        [SOFA Component List]                            |");
        bootLogger.info("===========================================================================");
        ComponentManager componentManager = sofaRuntimeContext.getComponentManager();
        for (ComponentType componentType : componentManager.getComponentTypes()) {
            Collection<ComponentInfo> componentInfos = componentManager
                .getComponentInfosByType(componentType);
            // A null collection is reported as a count of 0, the same as an empty one.
            bootLogger.info("[" + componentType.getName() + "] : "
                              + (componentInfos == null ? "0" : componentInfos.size()));
            // Types with no components get only their count line, and the loop moves on to the
            // next type.
            if (componentInfos == null || componentInfos.size() == 0) {
                continue;
            }
            for (ComponentInfo component : componentInfos) {
                dumpComponentInfo(bootLogger, component);
            }
        }
        bootLogger.info("===========================================================================");
    }

    private void dumpComponentInfo(DynamicLogger bootLogger, ComponentInfo component) {
        // Splitting on newline makes each line of a component's dump its own log entry; a dump
        // with no newline is logged as one line.
        String[] lines = component.dump().split("\\n");
        for (String line : lines) {

            bootLogger.info(line);
        }
    }

    public int getOrder() {
        return 0;
    }
}
