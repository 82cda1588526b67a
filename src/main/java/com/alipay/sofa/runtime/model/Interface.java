/*
 * Describes a service interface by its name, short name, Java type and operation list.
 */
package com.alipay.sofa.runtime.model;

import java.util.List;

public interface Interface {

    public List<Operation> getOperations();

    public String getName();

    public String getShortName();

    public Class<?> getInterfaceType();

}
