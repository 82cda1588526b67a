package com.alipay.config.common.dataobject;

/**
 * Stand-in for the config registry's HTTP command: a command name and its arguments.
 */
public class NCommand {

    private final String   name;

    private final Object[] args;

    public NCommand(String name, Object[] args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args;
    }
}
