/*
 * Exposes one entry of a jar file as a Spring resource. It resolves a missing path by retrying it
 * under directories cached from earlier relative lookups. All instances share the static directory
 * cache, which always includes META-INF/spring/. createRelative resolves a name and records its
 * directory for later lookups by any instance. Equality and hashing depend only on the entry path.
 */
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
 * A resource for the ZipFile resource
 */
public class BundleJarResource extends AbstractResource {
    private final String             path;
    private final String             description;
    private final JarFile            jarFile;
    /**
     * Static, so a directory added by one resource widens the lookups of every other instance, in
     * no guaranteed iteration order.
     */
    private static final Set<String> cachePath = new HashSet<String>();

    public BundleJarResource(String path, JarFile jarFile, String description) {
        this.path = path;
        this.jarFile = jarFile;
        this.description = (description != null ? description : "");
        // Re-adding on each construction is harmless because the set ignores duplicates.
        cachePath.add("META-INF/spring/");
    }

    @Override
    public boolean exists() {
        try {
            // Existence is decided by whether lookup throws, with the same cached-directory
            // fallback as reading.
            getZipEntry(path);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        // Reported as open, so Spring treats the stream as read-once.
        return true;
    }

    @Override
    public InputStream getInputStream() throws IOException, IllegalStateException {
        ZipEntry entry = getZipEntry(this.path);
        return this.jarFile.getInputStream(entry);
    }

    @Override
    public Resource createRelative(String relativePath) throws IOException {
        ZipEntry zipEntry = getZipEntry(relativePath);
        // The directory is cached only after lookup succeeds, because a failed lookup throws
        // first.
        addPathToCache(relativePath);
        return new ZipFileResource(jarFile.getInputStream(zipEntry), jarFile, this.description);
    }

    protected ZipEntry getZipEntry(String relativePath) {
        // The exact path is tried first; cached directories are a fallback only when it is absent.
        ZipEntry zipEntry = jarFile.getEntry(relativePath);
        if (zipEntry != null)
            return zipEntry;

        for (String path : cachePath) {
            zipEntry = jarFile.getEntry(path + relativePath);
            if (zipEntry != null) {
                return zipEntry;
            }
        }
        // Thrown only after every cached prefix has failed.
        throw new IllegalArgumentException(relativePath + " can't get the ZipEntry");
    }

    protected void addPathToCache(String relativePath) {
        // Keeps everything up to and including the last slash, so "META-INF/spring/sub/a.xml"
        // caches "META-INF/spring/sub/".
        String path = relativePath.substring(0, relativePath.lastIndexOf("/") + 1);
        if (!cachePath.contains(path)) {
            cachePath.add(path);
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getFilename() throws IllegalStateException {
        String fileName = null;
        // For "META-INF/spring/app.xml" this yields "app.xml"; a path without a slash is returned
        // whole.
        if (this.path.lastIndexOf("/") != -1) {
            fileName = this.path.substring(this.path.lastIndexOf("/") + 1);
        } else {
            fileName = this.path;
        }
        return fileName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two resources with the same path are equal even if they come from different jar files or
        // have different descriptions.
        return (obj == this || (obj instanceof BundleJarResource && ((BundleJarResource) obj).path
            .equals(this.path)));
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

}
