/*
 * Carries a lifecycle event of the SOFA runtime as a fixed type plus an optional runtime context
 * and payload object. Listeners can read the type by name or enum and fetch the payload. Equality
 * and hashing depend only on the type, so any two events of the same type compare equal whatever
 * their context or payload.
 */
package com.alipay.sofa.runtime.spi.event;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

/**
 * Event in SofaRuntime.
 */
public class SofaRuntimeEvent {

    /**
     * Each constant carries an explicit code that does not follow declaration order, so callers
     * must use getCode rather than ordinal.
     */
    public enum Type {
        RUNTIME_CREATED(-1),
        RUNTIME_BEFORE_APPLICATION_MODULE_STARTED(4),
        RUNTIME_APPLICATION_MODULES_STARTED(0),
        RUNTIME_APPLICATION_STARTED(1),
        RUNTIME_APPLICATION_START_TO_STOP(2),
        RUNTIME_APPLICATION_STOPPED(3),
        RUNTIME_CLIENT_REFERENCE(6),
        RUNTIME_CLIENT_SERVICE(7),
        RUNTIME_BEFORE_HEALTHCHECK(5);

        private int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public final Type type;
    /**
     * Public and mutable; the type-only and type-with-payload constructors leave it null.
     */
    public SofaRuntimeContext sofaRuntimeContext;

    private Object eventObj;        // event obj



    /**
     * build event with type、sofaRuntimeContext and eventObj
     * @param type 事件类型
     * @param sofaRuntimeContext
     * @param eventObj
     */
    public SofaRuntimeEvent(Type type, SofaRuntimeContext sofaRuntimeContext, Object eventObj) {
        // Delegates to the two-argument constructor first, since type is final and must be
        // assigned in exactly one constructor path.
        this(type, sofaRuntimeContext);
        this.eventObj = eventObj;
    }

    /**
     * build event with type and sofaRuntimeContext
     */
    public SofaRuntimeEvent(Type type, SofaRuntimeContext sofaRuntimeContext) {
        this.type = type;
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    /**
     * build event with type only
     * @param type
     */
    public SofaRuntimeEvent(Type type) {
        this.type = type;
        this.eventObj = null;
    }

    /**
     * build event with type and eventObj
     * @param type
     * @param eventObj
     */
    public SofaRuntimeEvent(Type type, Object eventObj) {
        this.type = type;
        this.eventObj = eventObj;
    }

    public String getEventName() {
        return type.name();
    }

    public Type getEventType() {
        return type;
    }

    public Object getEventObject() {
        return eventObj;
    }

    @Override
    public String toString() {
        return getEventName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SofaRuntimeEvent)) {
            return false;
        }
        SofaRuntimeEvent other = (SofaRuntimeEvent) obj;
        // Compares only the type, matching hashCode below so equal events hash alike.
        return other.type == this.type;
    }

    @Override
    public int hashCode() {
        return this.type.hashCode();
    }

}
