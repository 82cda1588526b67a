/*
 * Decorates another Spring Resource and forwards almost every call to it. It changes three things:
 * reading an .xml resource runs the bytes through VariableFilter with the configs map, getFilename
 * strips a location prefix, and getAppName reports an application name. The fileName given at
 * construction, not the inner resource's name, decides whether filtering applies. createRelative
 * keeps that same name, app name, configs and manifest on the new wrapper.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.log.VariableFilter;
import com.alipay.sofa.runtime.spi.spring.AppNameAwareResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

public class VelocityFilterResource implements Resource, AppNameAwareResource {
    /**
     * 可以通过这种方式手动将 classpath: 等关键字去除。
     */
    private int      searchType = 99999;

    private String   fileName;

    private String appName;

    private Resource decoratedResource;

    /**
     * The map reference is kept as given and read only when an .xml resource is opened, so later
     * changes to the map show up on the next read.
     */
    public Map<String, String> configs;

    private Manifest manifest;

    /**
     * @param fileName fileName
     * @param decoratedResource parent deployment resource
     * @param configs configuration
     */
    public VelocityFilterResource(String fileName, Resource decoratedResource, Map<String, String> configs,
                                  Manifest manifest) {
        // With a null app name, getAppName falls back to the inner resource's description.
        this(null, fileName, decoratedResource, configs, manifest);
    }

    /**
     * @param appName application Name
     * @param fileName fileName
     * @param decoratedResource parent deployment resource
     * @param configs configuration
     */
    public VelocityFilterResource(String appName, String fileName, Resource decoratedResource, Map<String, String> configs,
                                  Manifest manifest) {
        this.appName = appName;
        this.fileName = fileName;
        this.decoratedResource = decoratedResource;
        this.manifest = manifest;

        this.configs = configs;
    }

    @Override
    public Resource createRelative(String location) throws IOException {
        Resource resource = decoratedResource.createRelative(location);
        // The relative resource keeps this wrapper's fileName, so when the parent's name ends in
        // .xml the relative resource is filtered too, whatever its own name.
        return new VelocityFilterResource(appName, this.fileName, resource, configs, manifest);
    }

    @Override
    public boolean exists() {
        return decoratedResource.exists();
    }

    @Override
    public String getDescription() {
        return decoratedResource.getDescription();
    }

    @Override
    public File getFile() throws IOException {
        return decoratedResource.getFile();
    }

    /**
     * 返回被装饰资源的文件名，并去除 osgibundle:、classpath:、osgibundlejar: 等关键字前缀
     */
    @Override
    public String getFilename() {
        String filename = this.decoratedResource.getFilename();
        // 99999 means not yet computed: the search type is worked out from the first filename seen
        // and then reused on later calls.
        if (searchType == 99999) {
            searchType = OsgiResourceUtils.getSearchType(filename);
        }
        // Each case cuts the matching prefix, e.g. PREFIX_TYPE_CLASS_SPACE turns "classpath:a.xml"
        // into "a.xml". Any other code returns the name unchanged.
        switch (searchType) {
            case OsgiResourceUtils.PREFIX_TYPE_BUNDLE_SPACE :
                return filename.substring("osgibundle:".length());
            case OsgiResourceUtils.PREFIX_TYPE_BUNDLE_JAR :
                return filename.substring("osgibundlejar:".length());
            case OsgiResourceUtils.PREFIX_TYPE_CLASS_SPACE :
                return filename.substring(ResourcePatternResolver.CLASSPATH_URL_PREFIX.length());
            default:
                return filename;
        }

    }

    @Override
    public URL getURL() throws IOException {
        return decoratedResource.getURL();
    }

    @Override
    public URI getURI() throws IOException {
        return decoratedResource.getURI();
    }

    @Override
    public boolean isOpen() {
        return decoratedResource.isOpen();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        //如果是xml文件  则替换 变量信息
        if (fileName.endsWith(".xml")) {
            // Any failure in reading or evaluating, errors included, is rethrown as an IOException
            // with the cause kept, as this method's signature requires.
            try {
                return this.parserStreamByVelocity();
            } catch (Throwable e) {
                throw new IOException(e);
            }
        } else {
            return decoratedResource.getInputStream();
        }
    }

    @Override
    public boolean isReadable() {
        return decoratedResource.isReadable();
    }

    @Override
    public long lastModified() throws IOException {
        return decoratedResource.lastModified();
    }

    protected InputStream parserStreamByVelocity() throws IOException {
        // The whole stream is buffered because detecting the encoding consumes a stream; detection
        // and evaluation each read a fresh ByteArrayInputStream over the same bytes.
        InputStream inputStream = decoratedResource.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, baos);
        } finally {
            // The inner stream is closed even when copying fails; the stream returned to the
            // caller is built from memory.
            inputStream.close();
        }
        byte[] byteArray = baos.toByteArray();
        String encoding = VariableFilter.detectEncoding(new ByteArrayInputStream(byteArray));
        return VariableFilter.getInstance().evaluate(this.configs, new ByteArrayInputStream(byteArray), encoding);
    }

    @Override
    public String toString() {
        // Returns the construction fileName, which can differ from the prefix-stripped value of
        // getFilename.
        return this.fileName;
    }

    public Resource getDecoratedResource() {
        return decoratedResource;
    }

    public void setDecoratedResource(Resource decoratedResource) {
        this.decoratedResource = decoratedResource;
    }

    @Override
    public long contentLength() throws IOException {
        return this.decoratedResource.contentLength();
    }

    @Override
    public String getAppName() {
        return appName == null ? getDescription() : appName;
    }
}
