/* Stand-in for the outside ambush traffic recorder (not served by any registry): a call's code that keeps its arguments. */
package com.alipay.ambush.chain.impl;

import com.alipay.ambush.chain.api.CodeWrapper;

public abstract class SimpleCodeWrapper implements CodeWrapper {

    protected Object[] arguments;

    public SimpleCodeWrapper(Object[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setMethodArguments(Object[] arguments) {
        this.arguments = arguments;
    }
}
