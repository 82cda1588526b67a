/*
 * Extends the lifecycle contract with descriptors of one component: its type, name,
 * implementation, runtime context, properties keyed by name, status and activation and resolution
 * flags. It also offers a text dump, a health result, a lazy-activation flag and a duplicate flag.
 */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.health.HealthResult;

import java.util.Map;

public interface ComponentInfo extends Component {
  ComponentType getType();

  ComponentName getName();

  Implementation getImplementation();

  SofaRuntimeContext getContext();

  Map<String, Property> getProperties();

  ComponentStatus getState();

  boolean isActivated();

  boolean isResolved();

  String dump();

  HealthResult isHealthy();

  boolean isLazyActivate();

  boolean canBeDuplicate();
}
