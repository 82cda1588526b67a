/*
 * Wraps a jar file as a deployment descriptor, opening it once in the constructor and reading
 * every later answer from that same open JarFile. The manifest is read lazily and cached in the
 * inherited mf field. Package names, Spring and MERGE-INF XML streams, and the deployment fragment
 * are each found by walking or looking up the jar's entries. The parent directory's name decides
 * the inherited isLib and isLibrary flags.
 */
package com.alipay.sofa.runtime.spi.deployment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * DeploymentDescriptor for JarFile
 * 对JarFile的一个封装
 */
public class JarDeploymentDescriptor extends AbstractDeploymentDescriptor {
    /**
     * Opened by each constructor and kept open for the life of the descriptor; getJarFile hands
     * out this same instance.
     */
    protected JarFile jf;

    /**
     * 用一个JarFile文件创建一个Jar的DeploymentDescriptor
     * @param file
     */
    public JarDeploymentDescriptor(File file) {
        super(file);
        try {
            jf = new JarFile(file);
            // Only the immediate parent directory's name is checked, so ".../lib/a.jar" sets isLib
            // and ".../library/a.jar" sets isLibrary, and at most one of the two can match.
            if ("lib".equals(file.getParentFile().getName())) {
                isLib = true;
            }
            if ("library".equals(file.getParentFile().getName())) {
                isLibrary = true;
            }
        } catch (Exception e) {
            // Any failure while opening the jar or checking its parent is wrapped unchecked, so a
            // descriptor is never built without an open jf.
            throw new RuntimeException("创建jarFile异常，jarFile地址" + file.getAbsolutePath(), e);
        }
    }

    /**
     * @param file
     * @param option
     */
    public JarDeploymentDescriptor(File file, DeploymentDescriptorConfiguration option) {
        this(file, option, null);
    }

    /**
     * @param file
     * @param option
     * @param classLoader
     */
    public JarDeploymentDescriptor(File file, DeploymentDescriptorConfiguration option,
                                   ClassLoader classLoader) {
        // Repeats the first constructor's open-and-flag steps after the superclass gets the option
        // and class loader.
        super(file, option, classLoader);
        try {
            jf = new JarFile(file);
            if ("lib".equals(file.getParentFile().getName())) {
                isLib = true;
            }
            if ("library".equals(file.getParentFile().getName())) {
                isLibrary = true;
            }
        } catch (Exception e) {
            throw new RuntimeException("创建jarFile异常，jarFile地址" + file.getAbsolutePath(), e);
        }
    }

    /**
     * @return 返回jar包的MANIFEST.MF文件
     */
    @Override
    public Manifest getManifest() {
        // Caches the manifest after the first read; a jar without a manifest yields null from
        // JarFile.getManifest, so mf stays null and later calls read again.
        if (mf != null) {
            return mf;
        }
        try {
            mf = jf.getManifest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return mf;
    }

    /**
     * 遍历jar包的内的所有Entry，并过滤不是.class结尾的文件，最后组成package的名称列表（获取包结构）
     * @return
     */
    @Override
    public List<String> getPackages() {
        List<String> packages = new ArrayList<String>();

        Enumeration<JarEntry> entrys = jf.entries();
        while (entrys.hasMoreElements()) {
            JarEntry entry = entrys.nextElement();
            String name = entry.getName();
            // Directory entries, resources and XML files are skipped, so only packages that hold
            // classes are listed.
            if (!name.endsWith(".class")) {
                continue;
            }

            // An index of 0 or less skips packages in the default package (no '/'). Each class adds
            // its own entry, so a package appears once per class, e.g. "com/foo/A.class" and
            // "com/foo/B.class" both give "com.foo".
            int index = name.lastIndexOf('/');
            if (index <= 0) {
                continue;
            }
            // 去除.class结尾的文件名称
            String pkg = name.substring(0, index);
            pkg = pkg.replace('/', '.');
            packages.add(pkg);
        }

        return packages;
    }

    /**
     * @return 返回jar文件
     */
    public JarFile getJarFile() {
        return jf;
    }

    /**
     * 加载META-INF/spring开头或MERGE-INF开头的xml到本类的两个map中
     */
    @Override
    public void loadSpringXMLs() {
        // Both maps are rebuilt on every call, so earlier results are dropped rather than merged.
        springXmls = new HashMap<String, InputStream>();
        mergeXmls = new HashMap<String, InputStream>();

        try {
            Enumeration<JarEntry> enumeration = jf.entries();
            while (enumeration.hasMoreElements()) {
                JarEntry je = enumeration.nextElement();
                String jeNm = je.getName();
                if (!jeNm.endsWith(".xml")) {
                    continue;
                }

                if (jeNm.startsWith("META-INF/spring")) {
                    // The extra 1 drops the slash after the prefix, so "META-INF/spring/app.xml"
                    // is keyed as "app.xml"; a later entry with the same key replaces the earlier
                    // stream.
                    String fileName = jeNm.substring("META-INF/spring".length() + 1);
                    springXmls.put(fileName, jf.getInputStream(je));
                } else if (jeNm.startsWith("MERGE-INF")) {
                    // "MERGE-INF/a.xml" is keyed as "a.xml"; each stored stream is opened from jf
                    // and left for the caller to read.
                    String fileName = jeNm.substring("MERGE-INF".length() + 1);
                    mergeXmls.put(fileName, jf.getInputStream(je));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 获取JAR文件中deployment-fragment.xml文件，读取失败时返回null
     * @return
     */
    @Override
    public InputStream getDeploymentFragment() {
        // Looks up one fixed entry path instead of scanning, returning null both when the entry is
        // absent and when opening it fails.
        JarEntry entry = jf.getJarEntry("OSGI-INF/deployment-fragment.xml");
        if (entry != null) {
            try {
                return jf.getInputStream(entry);
            } catch (IOException e) {
                // ignore
            }
        }
        return null;
    }
}
