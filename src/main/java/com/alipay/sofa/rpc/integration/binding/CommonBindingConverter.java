package com.alipay.sofa.rpc.integration.binding;

import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.google.common.base.Strings;

public abstract class CommonBindingConverter implements BindingConverter<TrBindingParam, TrBinding> {
    /**
     * Parses a long value; returns -10 when the value is null or empty.
     */
    public long parseLong(String value) {
        // Null or empty yields the -10 sentinel, which callers reject through their range checks;
        // a non-numeric value throws NumberFormatException.
        if (!Strings.isNullOrEmpty(value)) {
            return Long.parseLong(value);
        }
        return -10L;
    }

    /**
     * Parses an int value; returns -10 when the value is null or empty.
     */
    public int parseInt(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            return Integer.parseInt(value);
        }
        return -10;
    }

    public boolean parseBoolean(String value) {
        // A missing or empty value means false.
        return !Strings.isNullOrEmpty(value) && Boolean.parseBoolean(value);
    }
}
