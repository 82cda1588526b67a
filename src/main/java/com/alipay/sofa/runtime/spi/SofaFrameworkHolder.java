/*
 * Holds one process-wide framework and injector in public static fields. Readers see whatever a
 * setter last assigned, or null before any setter runs.
 */
package com.alipay.sofa.runtime.spi;

import com.google.inject.Injector;

public class SofaFrameworkHolder {

    public static SofaFramework sofaFramework;

    public static Injector      injector;

    public static void setSofaFramework(SofaFramework sofaFramework) {
        SofaFrameworkHolder.sofaFramework = sofaFramework;
    }

    public static void setInjector(Injector injector) {
        SofaFrameworkHolder.injector = injector;
    }
}
