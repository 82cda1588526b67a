package com.alipay.sofa.rpc.core.request;

import java.io.Serializable;

/**
 * What every call carries to its provider: the target service's unique name, the method and its
 * arguments with their type names.
 */
public abstract class RequestBase implements Serializable {

    private static final long serialVersionUID = 2953413093211392587L;

    private String            targetServiceUniqueName;

    private String            methodName;

    private String[]          methodArgSigs;

    /** written after the request by the codec, one object per argument */
    private transient Object[] methodArgs;

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public void setMethodArgSigs(String[] methodArgSigs) {
        this.methodArgSigs = methodArgSigs;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }
}
