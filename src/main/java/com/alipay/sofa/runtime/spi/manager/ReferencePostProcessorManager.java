/*
 * Exposes the reference post-processors one manager holds as a single list.
 */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;

import java.util.List;

/**
 * ReferencePostProcessor 管理器
 */
public interface ReferencePostProcessorManager {
    List<ReferencePostProcessor> getReferencePostProcessors();
}
