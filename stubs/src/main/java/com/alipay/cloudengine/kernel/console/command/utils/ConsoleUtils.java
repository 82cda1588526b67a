/* Stand-in for the outside cloudengine application container's console (not served by any registry): the commands' helpers for choosing an application and printing tables. */
package com.alipay.cloudengine.kernel.console.command.utils;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public class ConsoleUtils {

    /**
     * The application the command names in its next argument; null when it names none.
     */
    public static String selectApp(CECommandInterpreter intp) {
        return intp.nextArgument();
    }

    /**
     * The table's head: the column names, padded like the rows.
     */
    public static void printLine(CommandInterpreter intp, int[] spacing, String[] header) {
        printWithPadding(intp, spacing, header, header);
    }

    /**
     * A row: a column with a width in spacing is padded to that width, or to its name's length if
     * longer, and one space more; the last columns without a width are not padded.
     */
    public static void printWithPadding(CommandInterpreter intp, int[] spacing, String[] header,
                                        String[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String value = String.valueOf(values[i]);
            line.append(value);
            if (i < spacing.length) {
                int width = Math.max(spacing[i], header[i].length());
                for (int pad = Math.min(value.length(), width); pad <= width; pad++) {
                    line.append(' ');
                }
            }
        }
        intp.println(line.toString());
    }
}
