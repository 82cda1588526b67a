/*
 * Looks up per-application runtime state by app name. A runtime context and manager can be fetched
 * for a name, managers removed, and the known names listed, next to one shared framework
 * configuration.
 */
package com.alipay.sofa.runtime.spi;

import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import java.util.Set;

public interface SofaFramework {
  SofaRuntimeContext getSofaRuntimeContext(String appName);

  SofaFrameworkConfiguration getSofaFrameworkConfiguration();

  SofaRuntimeManager getSofaRuntimeManager(String appName);

  void removeSofaRuntimeManager(String appName);

  Set<String> getSofaFrameworkAppNames();
}
