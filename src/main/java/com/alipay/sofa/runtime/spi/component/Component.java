/*
 * Declares a component's lifecycle in paired steps (register/unregister, resolve/unresolve,
 * activate/deactivate), plus exception reporting, a deploy-completion step with its readiness
 * check, and a start level.
 */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;

public interface Component {
  void register();

  void unregister() throws ServiceRuntimeException;

  boolean resolve() ;

  void unresolve() throws ServiceRuntimeException;

  void activate() throws ServiceRuntimeException;

  void deactivate() throws ServiceRuntimeException;

  void exception(Exception exception) throws ServiceRuntimeException;

  void deployCompletion() throws ServiceRuntimeException;

  boolean canDeployCompletion();

  int getStartLevel();
}
