/*
 * Keeps application startup and shutdown callbacks that can be registered, unregistered and read
 * back as lists. It also keeps lazily activated beans, which can only be registered and read,
 * since no removal method exists for them.
 */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.api.event.ApplicationShutdownCallback;
import com.alipay.sofa.runtime.api.event.ApplicationStartupCallback;

import java.util.List;

public interface RuntimeCallbackService {
  void registerStartupCallback(ApplicationStartupCallback callback);

  void unregisterStartupCallback(ApplicationStartupCallback callback);

  void registerShutdownCallback(ApplicationShutdownCallback callback);

  void unregisterShutdownCallback(ApplicationShutdownCallback callback);

  List<ApplicationStartupCallback> getApplicationStartupCallbacks();

  List<ApplicationShutdownCallback> getApplicationShutdownCallbacks();

  void registerLazyActivateBean(LazyActivateBean lazyActivateBean);

  List<LazyActivateBean> getLazyActivateBeans();
}
