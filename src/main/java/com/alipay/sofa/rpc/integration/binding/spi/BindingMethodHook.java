package com.alipay.sofa.rpc.integration.binding.spi;

import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;

/**
 * Extension point that provides the ability to create and customize method specials
 *
 */
public interface BindingMethodHook<T extends AsyncMethodSpecial, L extends MethodSpecial, X> {

    /**
     * Create method specials
     * @param info methodInfo
     * @return {@link com.alipay.sofa.rpc.core.context.AsyncMethodSpecial}
     */
     T createAsyncMethodSpecial(X info);

    /**
     * Create method specials
     * @param info methodInfo
     * @return {@link com.alipay.sofa.rpc.core.context.MethodSpecial}
     */
     L createMethodSpecial(X info);

    /**
     * Processing method info
     * @param asyncMethodSpecial {@link com.alipay.sofa.rpc.core.context.AsyncMethodSpecial}
     * @param methodSpecial {@link com.alipay.sofa.rpc.core.context.MethodSpecial}
     * @param info methodInfo
     * @param isRef Whether the is reference
     */
    void postProcessMethodInfo(T asyncMethodSpecial, L methodSpecial, X info, boolean isRef);
}
