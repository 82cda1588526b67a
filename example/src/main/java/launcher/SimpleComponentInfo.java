/*
 * Holds a component's type, name, implementation and runtime context, plus its lifecycle state in
 * one volatile field. Each lifecycle method sets that state outright, with no check of the state
 * before, so any order of calls is accepted. isActivated, isResolved and isHealthy are all read
 * from that state.
 */
package launcher;

import com.alipay.sofa.runtime.api.component.ComponentLifeCycle;
import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.Implementation;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.health.HealthResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The container's part: a component registered in an application's component manager, such as a
 * module's Spring context.
 */
public class SimpleComponentInfo implements ComponentInfo {

    private final ComponentType         type;

    private final ComponentName         name;

    private final Implementation        implementation;

    private final SofaRuntimeContext    context;

    private final Map<String, Property> properties = new HashMap<>();

    /**
     * Starts UNREGISTERED; volatile so a state set on one thread is seen by readers on others.
     */
    private volatile ComponentStatus    state      = ComponentStatus.UNREGISTERED;

    public SimpleComponentInfo(ComponentType type, String name, Implementation implementation,
                               SofaRuntimeContext context) {
        this.type = type;
        // The full name pairs the type's name with the given name.
        this.name = new ComponentName(type.getName(), name);
        this.implementation = implementation;
        this.context = context;
    }

    @Override
    public void register() {
        state = ComponentStatus.REGISTERED;
    }

    @Override
    public void unregister() {
        state = ComponentStatus.UNREGISTERED;
    }

    @Override
    public boolean resolve() {
        // Resolution always succeeds.
        state = ComponentStatus.RESOLVED;
        return true;
    }

    @Override
    public void unresolve() {
        // Undoing resolve goes back to REGISTERED, and deactivate to RESOLVED, one step down each.
        state = ComponentStatus.REGISTERED;
    }

    @Override
    public void activate() {
        state = ComponentStatus.ACTIVATED;
    }

    @Override
    public void deactivate() {
        state = ComponentStatus.RESOLVED;
    }

    @Override
    public void exception(Exception exception) {
        // A reported exception is rethrown wrapped with the component's name, so it fails whoever
        // reported it.
        throw new com.alipay.sofa.runtime.api.ServiceRuntimeException(name.toString(), exception);
    }

    @Override
    public void deployCompletion() {
    }

    @Override
    public boolean canDeployCompletion() {
        // Deploy completion is never offered, and deployCompletion does nothing.
        return false;
    }

    @Override
    public int getStartLevel() {
        return ComponentLifeCycle.DEFAULT_LEVEL;
    }

    @Override
    public ComponentType getType() {
        return type;
    }

    @Override
    public ComponentName getName() {
        return name;
    }

    @Override
    public Implementation getImplementation() {
        return implementation;
    }

    @Override
    public SofaRuntimeContext getContext() {
        return context;
    }

    @Override
    public Map<String, Property> getProperties() {
        // An empty map, handed out as is, so callers may fill it.
        return properties;
    }

    @Override
    public ComponentStatus getState() {
        return state;
    }

    @Override
    public boolean isActivated() {
        return state == ComponentStatus.ACTIVATED;
    }

    @Override
    public boolean isResolved() {
        // An activated component counts as resolved too.
        return state == ComponentStatus.RESOLVED || state == ComponentStatus.ACTIVATED;
    }

    @Override
    public String dump() {
        return name + " [" + state + "] " + implementation.getName();
    }

    @Override
    public HealthResult isHealthy() {
        HealthResult result = new HealthResult(name.toString());
        // Healthy exactly when the state is ACTIVATED.
        result.setHealthy(isActivated());
        return result;
    }

    @Override
    public boolean isLazyActivate() {
        return false;
    }

    @Override
    public boolean canBeDuplicate() {
        return false;
    }
}
