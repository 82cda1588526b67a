/*
 * Filter contract: accept tests one Path, and isExclusive reports the filter's mode.
 */
package com.alipay.sofa.runtime.utils;

/**
 * 用于描述路径过滤情况
 *
 */
public interface PathFilter {

    boolean accept(Path path);

    boolean isExclusive();
}
