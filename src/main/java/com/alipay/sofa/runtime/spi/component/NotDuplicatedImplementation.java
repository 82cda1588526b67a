/*
 * Wraps an Implementation so that two wrappers are equal exactly when their targets are equal.
 * Hash-based collections therefore keep one entry per target object, however many wrappers are
 * created for it.
 */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.ServiceValidationException;

/**
 * delegate Implementation by setting equals method to only equals target object.
 */
public class NotDuplicatedImplementation implements Implementation {

    /**
     * Every method except equals and hashCode forwards to this wrapped implementation unchanged.
     */
    private Implementation implementation;

    public NotDuplicatedImplementation(Implementation implementation) {
        this.implementation = implementation;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // Objects that are not wrappers compare unequal here, even if they hold the same target.
        if (!(obj instanceof NotDuplicatedImplementation)) {
            return false;
        }

        NotDuplicatedImplementation comObj = (NotDuplicatedImplementation) obj;
        // This side's target must be non-null, or this line throws NullPointerException. Targets
        // are read live through the delegate, so a later setTarget changes both equality and the
        // hash. A wrapper already stored in a hash set or map would then sit under its old hash.
        return getTarget().equals(comObj.getTarget());
    }

    /**
     * The target's hash, as equal wrappers have equal targets.
     */
    @Override
    public int hashCode() {
        return getTarget().hashCode();
    }

    @Override
    public String getName() {
        return implementation.getName();
    }

    @Override
    public Object getTarget() {
        return implementation.getTarget();
    }

    @Override
    public void setTarget(Object target) {
        // Changing the target here also changes what equals and hashCode return for this wrapper.
        implementation.setTarget(target);
    }

    @Override
    public Class<?> getTargetClass() {
        return implementation.getTargetClass();
    }

    @Override
    public boolean isSingleton() {
        return implementation.isSingleton();
    }

    @Override
    public boolean isLazyInit() {
        return implementation.isLazyInit();
    }

    @Override
    public boolean isFactory() {
        return implementation.isFactory();
    }

    @Override
    public void validate() throws ServiceValidationException {
        implementation.validate();
    }
}
