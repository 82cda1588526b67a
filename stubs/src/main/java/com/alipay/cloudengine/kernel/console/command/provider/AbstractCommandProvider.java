/* Stand-in for the outside cloudengine application container's console (not served by any registry): the base of a command provider, whose help is made of its commands' annotations. */
package com.alipay.cloudengine.kernel.console.command.provider;

import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;

import java.lang.reflect.Method;

import org.eclipse.osgi.framework.console.CommandProvider;

public abstract class AbstractCommandProvider implements CommandProvider {

    /**
     * A line per described command: its name, its short names, its arguments and what it does.
     */
    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        for (Method method : getClass().getMethods()) {
            CmdDescriptrion descriptrion = method.getAnnotation(CmdDescriptrion.class);
            if (descriptrion == null) {
                continue;
            }
            String name = method.getName().substring(1);
            help.append(name);
            for (Method other : getClass().getMethods()) {
                ShortName shortName = other.getAnnotation(ShortName.class);
                if (shortName != null && shortName.name().equals(name)) {
                    help.append(" (").append(other.getName().substring(1)).append(')');
                }
            }
            help.append(' ').append(descriptrion.bnf()).append(" - ").append(descriptrion.des())
                .append('\n');
        }
        return help.toString();
    }
}
