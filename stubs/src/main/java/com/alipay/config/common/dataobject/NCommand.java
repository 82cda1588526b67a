/* Stand-in for the outside config registry client (not served by any registry): the registry's HTTP command. */
package com.alipay.config.common.dataobject;

/**
 * A command name and its arguments.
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
