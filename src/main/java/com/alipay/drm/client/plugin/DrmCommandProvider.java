/*
 * Console commands that list DRM resources and change one resource's attributes by reflection.
 * Resources come from two managers: the newer DRMClient model and the older SOFA service model.
 * _drmall and its alias _da gather every resource from both managers, while _drm first selects an
 * app and keeps the new-model resources whose app matches it. Both hand their list to showDrm,
 * which reads further console arguments. With no argument it prints a numbered table; a number
 * selects one resource by its 1-based position, and any following key=value arguments update that
 * resource. The read and update helpers come in pairs, Drm1 for the old model and Drm3 for the new
 * one, and they swap the thread context class loader around string conversion.
 */
package com.alipay.drm.client.plugin;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.provider.AbstractCommandProvider;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.DistributedResourceManager;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.util.StringConverter;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public class DrmCommandProvider extends AbstractCommandProvider {
    /**
     * Both managers are singletons fetched once, when the provider is constructed, and are queried
     * again on every command.
     */
    private DistributedResourceManager newDrmManager = DRMClient.getInstance();
    private com.alipay.sofa.service.spi.drm.DistributedResourceManager oldDrmManager = com.alipay.sofa.service.api.drm.DRMClient.getInstance();
    /**
     * Column titles passed with spacing to ConsoleUtils for the table header and for each row; the
     * row values are built in the same order.
     */
    private String[]             header               = new String[] { "num", "version", "app", "domain", "id" };
    private int[]                spacing              = new int[] { 4, 4, 12, 20 };

    @CmdDescriptrion(des = "查看所有drm资源信息命令。", bnf = "[<num>] [<key1=value1>] [<key2=value2>]...", group = CmdGroup.resource)
    public void _drmall(CommandInterpreter intp) {
        // New-model resources are added first and old-model ones after, and the num column follows
        // this order. For example, with 3 new and 2 old resources, the old ones are numbered 4 and
        // 5.
        List<Object> resList = new ArrayList<>();
        Collection<DistributedResource> dResources = newDrmManager.findAllResources();
        for (DistributedResource dr : dResources) {
            resList.add(dr);
        }
        Collection<com.alipay.sofa.service.model.drm.DistributedResource> oldDResources = oldDrmManager.findAllResources();
        for (com.alipay.sofa.service.model.drm.DistributedResource dr : oldDResources) {
            resList.add(dr);
        }
        showDrm(intp, resList);
    }

    /**
     * An alias that only delegates; the annotation ties it to the drmall command.
     */
    @ShortName(name = "drmall")
    public void _da(CommandInterpreter intp) {
        _drmall(intp);
    }

    @CmdDescriptrion(des = "查看某个app的drm信息命令。", bnf = "[<app>] [<num>] [<key1=value1>][<key2=value2>]...", group = CmdGroup.resource)
    public void _drm(CommandInterpreter intp) {
        // The cast requires the CloudEngine console interpreter; any other interpreter fails here
        // with ClassCastException.
        CECommandInterpreter ceintp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceintp);
        if (appName == null) {
            ceintp.println("可以试试drmall(da)命令查看所有drm资源。");
            return;
        }
        List<Object> resList = new ArrayList<>();
        Collection<DistributedResource> dResources = newDrmManager.findAllResources();
        for (DistributedResource dr : dResources) {
            // The match ignores case, so a selected app "MyApp" keeps resources whose app is
            // "myapp".
            if (appName.equalsIgnoreCase(dr.getApp())) {
                resList.add(dr);
            }
        }
        Collection<com.alipay.sofa.service.model.drm.DistributedResource> oldDResources = oldDrmManager.findAllResources();
        for (com.alipay.sofa.service.model.drm.DistributedResource dr : oldDResources) {
            resList.add(dr);
        }
        // Both collections can be empty, and the command then ends with a hint instead of an empty
        // table.
        if (resList.size() == 0) {
            intp.println("未找到app: " + appName + "的drm资源。可以试试drmall(da)命令查看所有drm资源。");
            return;
        }
        showDrm(intp, resList);
    }

    /**
     * Arguments are read in this order: an optional row number, then zero or more key=value pairs.
     * The numbers always refer to positions in resList as built by the caller.
     */
    private void showDrm(CommandInterpreter intp, List<Object> resList) {
        String targetId = intp.nextArgument();
        // A missing or empty argument prints the whole table instead of a single resource.
        if (targetId == null || "".equals(targetId)) {
            ConsoleUtils.printLine(intp, spacing, header);
            for (int i = 0; i < resList.size(); i++) {
                Object res = resList.get(i);
                String[] values;
                if (res instanceof DistributedResource) {
                    DistributedResource dr = (DistributedResource) res;
                    values = new String[] { String.valueOf(i + 1), dr.getVersion(), dr.getApp(), dr.getDomain(),
                            dr.getId() };
                } else {
                    // Old-model resources carry no app, so the app column shows the SOFA
                    // framework's app name only when exactly one app is registered. No framework,
                    // no apps or several apps all give "N/A".
                    String drmAppName = "N/A";
                    SofaFramework sofaFramework = SofaFrameworkHolder.sofaFramework;
                    if (sofaFramework != null) {
                        Set<String> appNames = sofaFramework.getSofaFrameworkAppNames();
                        if (appNames.size() == 1) {
                            drmAppName = appNames.iterator().next();
                        }
                    }
                    com.alipay.sofa.service.model.drm.DistributedResource dr = (com.alipay.sofa.service.model.drm.DistributedResource) res;
                    values = new String[] { String.valueOf(i + 1), dr.getVersion(), drmAppName, dr.getDomain(),
                            dr.getId()};
                }
                ConsoleUtils.printWithPadding(intp, spacing, header, values);
            }
        } else {
            Object dr;
            try {
                // Example: "da 2" selects resList.get(1), the row shown as num 2. "0" or any
                // number above the size raises IndexOutOfBoundsException, and "abc" raises
                // NumberFormatException; each is caught below.
                int idx = Integer.valueOf(targetId);
                dr = resList.get(idx - 1);
            } catch (NumberFormatException e1) {
                intp.println("id必须为数字.");
                return;
            } catch (IndexOutOfBoundsException e2) {
                intp.println("序号越界，最大序号为" + resList.size());
                return;
            }

            String updateValue = intp.nextArgument();
            StringWriter sw = new StringWriter();
            // Each pair is applied at once and reported in sw, and the loop reads arguments until
            // they run out.
            if (updateValue != null) {
                do {
                    // "timeout=30" splits into 2 parts. "url=a=b" gives 3 parts and "flag=" gives
                    // just ["flag"], because split drops trailing empty strings, so both are
                    // rejected. A value that contains '=' or is empty therefore cannot be set
                    // here.
                    String[] keyAndValue = updateValue.split("=");
                    if (keyAndValue.length != 2) {
                        // The report of the earlier pairs, whose updates stay applied, comes first.
                        intp.print(sw.toString());
                        intp.println("更新drm属性的格式错误：" + updateValue + "，应该为key=value.");
                        return;
                    }
                    String key = keyAndValue[0];
                    String value = keyAndValue[1];
                    if (dr instanceof DistributedResource) {
                        DistributedResource newDr = (DistributedResource) dr;
                        sw.append(newDr.getId()).append("\n");
                        DistributedResourceAttribute attr = newDr.getAttribute(key);
                        // An unknown key is only reported, and the loop goes on with the next
                        // pair.
                        if (attr == null) {
                            sw.append("没有找到属性").append(key).append("\n");
                        } else {
                            // The attribute is read again after the update, so the report shows
                            // the before and after values, with any update errors written between
                            // them.
                            sw.append("更新前：").append(key).append(" = ").append(readDrm3Value(attr)).append(
                                    "\n");
                            updateDrm3Resource(attr, value, sw);
                            sw.append("更新后：").append(key).append(" = ").append(readDrm3Value(attr)).append("\n");
                        }
                    } else {
                        com.alipay.sofa.service.model.drm.DistributedResource oldDr = (com.alipay.sofa.service.model.drm.DistributedResource) dr;
                        sw.append(oldDr.getId()).append("\n");
                        com.alipay.sofa.service.model.drm.DistributedResourceAttribute attr = oldDr.getAttribute(key);
                        if (attr == null) {
                            sw.append("没有找到属性").append(key).append("\n");
                        } else {
                            sw.append("更新前：").append(key).append(" = ").append(readDrm1Value(attr)).append("\n");
                            updateDrm1Resource(attr, value, sw);
                            sw.append("更新后：").append(key).append(" = ").append(readDrm1Value(attr)).append("\n");
                        }
                    }

                    sw.append("\n");
                    updateValue = intp.nextArgument();
                } while (updateValue != null);
            } else {
                // With no pairs given, every attribute of the selected resource is listed with its
                // current value.
                if (dr instanceof DistributedResource) {
                    DistributedResource newDr = (DistributedResource) dr;
                    sw.append(newDr.getId()).append("\n");
                    for (DistributedResourceAttribute attr : newDr.getAttributes().values()) {
                        sw.append(" ").append(attr.getAttrName()).append(" = ").append(readDrm3Value(attr)).append("\n");
                    }
                } else {
                    com.alipay.sofa.service.model.drm.DistributedResource oldDr = (com.alipay.sofa.service.model.drm.DistributedResource) dr;
                    for (com.alipay.sofa.service.model.drm.DistributedResourceAttribute attr : oldDr.getAttributes().values()) {
                        sw.append(" ").append(attr.getAttrName()).append(" = ").append(readDrm1Value(attr)).append(
                                "\n");
                    }
                }
            }
            intp.println(sw.toString());
        }
    }

    /**
     * Calls the attribute's getter on the resource implementation; any Throwable becomes "N/A
     * exception:" plus its message instead of failing the listing. Conversion runs under the
     * current context class loader.
     */
    private String readDrm1Value(com.alipay.sofa.service.model.drm.DistributedResourceAttribute attr) {
        Object readValue;
        try {
            readValue = attr.getReaderMethod().invoke(attr.getResource().getImplementation());
        } catch (Throwable t) {
            readValue = "N/A exception:" + t.getLocalizedMessage();
        }
        return StringConverter.convertObjectToString(readValue);
    }

    private void updateDrm1Resource(com.alipay.sofa.service.model.drm.DistributedResourceAttribute attr,
                                       String stringValue, StringWriter writer) {
        Method updateMethod = attr.getResource().getUpdateMethod();
        // A read-only attribute (no setter) has no type to convert to either.
        if (updateMethod == null || !attr.isWrite()) {
            writer.append("属性").append(attr.getAttrName()).append("不可写，请提供更新方法。\n");
            return;
        }
        Object target = attr.getResource().getImplementation();
        // The value is converted to the attribute's type (its setter's parameter), and the update
        // method is called with (attribute name, value).
        Class<?> paramType = attr.getWriterMethod().getParameterTypes()[0];
        // During conversion the context loader is the loader of the implementation class's
        // superclass, and the finally block restores it. A conversion exception is not caught here
        // or in showDrm, so it ends the command.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Object param = null;
        try {
            Thread.currentThread().setContextClassLoader(
                    attr.getResource().getImplementation().getClass().getSuperclass().getClassLoader());
            param = StringConverter.convertObjectFromString(paramType, stringValue);
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
        try {
            // Failures from the invoked method are written into the report, and the remaining
            // pairs are still processed.
            updateMethod.invoke(target, attr.getAttrName(), param);
        } catch (Exception e) {
            writer.append("执行").append(attr.getAttrName()).append("属性的更新方法").append(updateMethod.getName())
                    .append("时出错：")
                    .append(e.getLocalizedMessage()).append("。\n");
        }
    }

    /**
     * Reads the value the same way as readDrm1Value, but converts it under the loader of the
     * value's own class.
     */
    private String readDrm3Value(DistributedResourceAttribute attr) {
        Object readValue;
        try {
            readValue = attr.getReaderMethod().invoke(attr.getResource().getImplementation());
        } catch (Throwable t) {
            readValue = "N/A exception:" + t.getLocalizedMessage();
        }
        // Handled before the loader swap, since a null value has no class to take a loader from.
        if (readValue == null) {
            return "null";
        }
        ClassLoader classLoader = null;
        String stringValue = null;
        try {
            classLoader = Thread.currentThread().getContextClassLoader();
            // For JDK types such as String, getClassLoader() returns null, so the context loader
            // is null during conversion; the finally block restores the previous one.
            Thread.currentThread().setContextClassLoader(readValue.getClass().getClassLoader());
            stringValue = StringConverter.convertObjectToString(readValue);
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
        return stringValue;
    }

    /**
     * Runs these steps in order: convert the string, call the before-update callback, call the
     * setter, then call the after-update callback. A failed call is written to writer and does not
     * stop the next step, so the after callback runs even when the setter failed. A conversion
     * exception is not caught and ends the command before any callback runs.
     */
    private void updateDrm3Resource(DistributedResourceAttribute attr,
                                       String stringValue, StringWriter writer) {
        Method setter = attr.getWriterMethod();
        if (setter == null) {
            writer.append("属性").append(attr.getAttrName()).append("不可写，请提供set方法。\n");
            return;
        }
        Object target = attr.getResource().getImplementation();
        Class<?> paramType = setter.getParameterTypes()[0];
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Object param = null;
        try {
            // This model converts under the implementation class's own loader, where the Drm1 path
            // uses its superclass's loader.
            Thread.currentThread().setContextClassLoader(
                    attr.getResource().getImplementation().getClass().getClassLoader());
            param = StringConverter.convertObjectFromString(paramType, stringValue);
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
        // One array serves both callbacks, which receive (attribute name, converted value), while
        // the setter receives only the value.
        Object[] callbackParams = new Object[] { attr.getAttrName(), param };

        Method beforeUpdate = attr.getResource().getBeforeUpdateMethod();
        if (beforeUpdate != null) {
            try {
                beforeUpdate.invoke(target, callbackParams);
            } catch (Exception e) {
                writer.append("执行").append(attr.getAttrName()).append("属性的前置回调方法").append(beforeUpdate.getName())
                        .append("时出错：")
                        .append(e.getLocalizedMessage()).append("。\n");
            }
        }
        try {
            setter.invoke(target, param);
        } catch (Exception e) {
            writer.append("执行").append(attr.getAttrName()).append("属性的更新方法").append(setter.getName()).append("时出错：")
                    .append(e.getLocalizedMessage()).append("。\n");
        }

        Method afterUpdate = attr.getResource().getAfterUpdateMethod();
        if (afterUpdate != null) {
            try {
                afterUpdate.invoke(target, callbackParams);
            } catch (Exception e) {
                writer.append("执行").append(attr.getAttrName()).append("属性的后置回调方法").append(afterUpdate.getName())
                        .append("时出错：")
                        .append(e.getLocalizedMessage()).append("。\n");
            }
        }
    }
}
