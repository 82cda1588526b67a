package com.alipay.sofa.runtime.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;

/**
 * 基于InputStream的资源
 * 多出一个根据相对路径从jar中返回新资源的方法
 *
 */
public class ZipFileResource extends AbstractResource {

    // the base InputStream
    private InputStream       inputStream;

    // the description for debug
    private final String      description;

    // the Jarfile object
    private final JarFile     jarFile;

    /**
     * Static, so every instance and every jar shares one set of directory prefixes. It only grows.
     */
    private static final Set<String> cachePath = new HashSet<String>();

    /**
     * Create a new ZipFileResource.
     * @param inputStream the InputStream to use
     */
    public ZipFileResource(InputStream inputStream, JarFile jarFile) {
        this(inputStream, jarFile, "resource loaded through InputStream");
    }

    /**
     * Create a new ZipFileResource.
     * @param inputStream the InputStream to use
     * @param description where the InputStream comes from
     */
    public ZipFileResource(InputStream inputStream, JarFile jarFile, String description) {
        if (inputStream == null) {
            throw new IllegalArgumentException("InputStream must not be null");
        }
        this.inputStream = inputStream;
        this.jarFile = jarFile;
        this.description = (description != null ? description : "");
        //注意此处添加到缓存
        cachePath.add("META-INF/spring/");
    }

    /**
     * This implementation always returns <code>true</code>.
     */
    public boolean exists() {
        // Always true, whether or not the entry is actually present.
        return true;
    }

    /**
     * This implementation always returns <code>true</code>.
     */
    public boolean isOpen() {
        return true;
    }

    /**
     * This implementation returns the underlying InputStream.
     */
    public InputStream getInputStream() throws IOException, IllegalStateException {
        // The same stream object is returned on every call, so the content can be consumed only
        // once.
        return this.inputStream;
    }

    /**
     * 核心方法
     */
    @Override
    public Resource createRelative(String relativePath) throws IOException {
        // Lookup comes first. It throws IllegalArgumentException when nothing matches, so a failed
        // path is never added to the cache and no stream is opened.
        ZipEntry zipEntry = getZipEntry(relativePath);

        addPathToCache(relativePath);

        return new ZipFileResource(jarFile.getInputStream(zipEntry), jarFile, description);
    }

    /**
     * 根据相对路径返回zip中的实体
     */
    protected ZipEntry getZipEntry(String relativePath) {
        ZipEntry zipEntry = jarFile.getEntry(relativePath);

        if (zipEntry != null) {
            return zipEntry;
        }

        //迭代查找
        for (String path : cachePath) {
            // Falls back to each cached prefix, e.g. "pom.xml" after "META-INF/" was cached tries
            // "META-INF/pom.xml". HashSet order is unspecified, so when several prefixes match,
            // which one wins is not fixed.
            zipEntry = jarFile.getEntry(path + relativePath);

            if (zipEntry != null) {
                return zipEntry;
            }
        }

        throw new IllegalArgumentException(relativePath + " can't get the ZipEntry");
    }

    /**
     * 将相对路径保存到缓存中。
     * pom.xml的初始路径为META-INF/pom.xml。此时的缓存路径就是前缀就是META-INF/，以此类推
     */
    protected void addPathToCache(String relativePath) {
        // "META-INF/spring/a.xml" gives "META-INF/spring/". A path without "/" gives "", and that
        // empty prefix is added to the set too.
        String path = relativePath.substring(0, relativePath.lastIndexOf("/") + 1);

        if (!cachePath.contains(path)) {
            cachePath.add(path);
        }
    }

    /**
     * This implementation returns the passed-in description, if any.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * This implementation compares the underlying InputStream.
     */
    @Override
    public boolean equals(Object obj) {
        // Equal only when both wrap the same stream.
        return (obj == this || (obj instanceof ZipFileResource && ((ZipFileResource) obj).inputStream
            .equals(this.inputStream)));
    }

    /**
     * This implementation returns the hash code of the underlying InputStream.
     */
    @Override
    public int hashCode() {
        return this.inputStream.hashCode();
    }

}
