/* Stand-in for the outside cloudengine application container's console (not served by any registry): runs a command line. Its first word names
 * the command: the method _<word>(CommandInterpreter) of the first command provider that has one (a short name is a method of its own);
 * the rest of the line are its arguments, and what it prints goes to the console's output. "help" prints every provider's help. */
package com.alipay.cloudengine.kernel.console.command.interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.Bundle;

public class CECommandInterpreter implements CommandInterpreter {

    private final List<CommandProvider> providers;

    private final PrintStream           out;

    private StringTokenizer             arguments = new StringTokenizer("");

    public CECommandInterpreter(List<CommandProvider> providers, PrintStream out) {
        this.providers = providers;
        this.out = out;
    }

    @Override
    public Object execute(String line) {
        arguments = new StringTokenizer(line);
        if (!arguments.hasMoreTokens()) {
            return null;
        }
        String command = arguments.nextToken();
        if ("help".equals(command)) {
            for (CommandProvider provider : providers) {
                print(provider.getHelp());
            }
            return null;
        }
        for (CommandProvider provider : providers) {
            Method method;
            try {
                method = provider.getClass().getMethod("_" + command, CommandInterpreter.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                return method.invoke(provider, this);
            } catch (InvocationTargetException e) {
                printStackTrace(e.getCause());
            } catch (IllegalAccessException e) {
                printStackTrace(e);
            }
            return null;
        }
        println("Unknown command: " + command + " (help lists the commands)");
        return null;
    }

    @Override
    public String nextArgument() {
        return arguments.hasMoreTokens() ? arguments.nextToken() : null;
    }

    @Override
    public void print(Object o) {
        out.print(o);
        out.flush();
    }

    @Override
    public void println() {
        println("");
    }

    @Override
    public void println(Object o) {
        out.println(o);
        out.flush();
    }

    @Override
    public void printStackTrace(Throwable t) {
        t.printStackTrace(out);
    }

    @Override
    public void printDictionary(Dictionary<?, ?> dic, String title) {
        println(title);
        for (Enumeration<?> keys = dic.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            println("  " + key + " = " + dic.get(key));
        }
    }

    @Override
    public void printBundleResource(Bundle bundle, String resource) {
        URL entry = bundle.getEntry(resource);
        if (entry == null) {
            println(resource + " not found in " + bundle);
            return;
        }
        try (InputStream in = entry.openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            println();
        } catch (IOException e) {
            printStackTrace(e);
        }
    }
}
