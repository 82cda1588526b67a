/*
 * Resolves Spring resource locations for one deployed module and wraps each resolved resource in a
 * VelocityFilterResource. Each wrapper carries the application name, the module's properties and
 * its manifest. The constructor captures the jar file, manifest and properties once, and they are
 * shared by every resource this context hands out. getResources leaves pattern matching to the
 * context's resolver and wraps each match the same way as getResource.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.JarDeploymentDescriptor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.Assert;

/**
 * 查找资源规则如下：
 * 1. 如果是以classpath:开头，则通过ClassPathResource查询
 * 2. 如果以bundle-jar:开头，有jar文件时从jar中查询，否则通过ClassPathResource查询
 * 3. 其他情况，按URL查询，不是合法URL时调用getResourceByPath查询
 * 所有资源都包装为VelocityFilterResource
 */

public class StandardZipApplicationContext extends GenericApplicationContext {

    /**
     * Values handed to every wrapped resource; VelocityFilterResource uses them to fill variables
     * when an .xml resource is read.
     */
    private Map<String, String> properties;
    private Manifest            manifest;
    /**
     * Set only when the descriptor is a JarDeploymentDescriptor and null otherwise, which sends
     * bundle-jar: locations to the class path instead.
     */
    private JarFile             jarFile;
    private String              appName;
    private String              moduleName;

    public StandardZipApplicationContext(String appName, Map<String, String> properties,
                                         DeploymentDescriptor dd,
                                         DefaultListableBeanFactory beanFactory) {
        super(beanFactory);
        this.properties = properties;
        this.manifest = dd.getManifest();
        this.moduleName = dd.getModuleName();
        this.appName = appName;
        if (dd instanceof JarDeploymentDescriptor) {
            this.jarFile = ((JarDeploymentDescriptor) dd).getJarFile();
        }
    }

    @Override
    public Resource getResource(String location) {
        Assert.notNull(location, "Location must not be null");
        Resource resource = null;
        // The prefix is stripped before lookup, so "classpath:META-INF/a.xml" becomes the class
        // path entry "META-INF/a.xml", loaded through this context's class loader.
        if (location.startsWith(ResourcePatternResolver.CLASSPATH_URL_PREFIX)) {
            resource = new ClassPathResource(
                location.substring(ResourcePatternResolver.CLASSPATH_URL_PREFIX
                    .length()), getClassLoader());
            // The wrapper's file name is taken from the inner resource, and that name later
            // decides whether variable filtering applies on read.
            return new VelocityFilterResource(this.appName, resource.getFilename(), resource,
                properties, manifest);
        } else if (location.startsWith("bundle-jar:")) {
            if (this.jarFile != null) {
                // The entry path inside the module jar is the text after "bundle-jar:"; the jar's
                // own name is passed along with the jar.
                resource = new BundleJarResource(location.substring("bundle-jar:".length()), this.jarFile,
                    this.jarFile.getName());
                return new VelocityFilterResource(this.appName, resource.getFilename(), resource,
                        properties, manifest);
            } else {
                resource = new ClassPathResource(
                        location.substring("bundle-jar:"
                                .length()), getClassLoader());
                return new VelocityFilterResource(this.appName, resource.getFilename(), resource,
                        properties, manifest);
            }
        } else {
            try {
                URL url = new URL(location);
                resource = new UrlResource(url);
                return new VelocityFilterResource(this.appName, resource.getFilename(), resource,
                    properties, manifest);
            } catch (MalformedURLException ex) {
                // A location such as "conf/a.xml" has no scheme, so new URL throws and the path is
                // resolved by getResourceByPath instead.
                return new VelocityFilterResource(this.appName, getResourceByPath(location)
                    .getFilename(), getResourceByPath(location), properties, manifest);
            }
        }
    }

    @Override
    public Resource[] getResources(String locationPattern) throws IOException {
        // This loop only wraps the matches, so the result has the same length and order as the
        // matches, and no match gives an empty array.
        Resource[] resources = getResourcePatternResolver().getResources(locationPattern);
        Resource[] filters = new Resource[resources.length];
        for (int i = 0; i < resources.length; i++) {
            filters[i] = new VelocityFilterResource(this.appName, resources[i].getFilename(),
                resources[i], properties, manifest);
        }
        return filters;
    }

    /**
     * Getter method for property <tt>moduleName</tt>.
     * 
     * @return property value of moduleName
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Setter method for property <tt>moduleName</tt>.
     * 
     * @param moduleName value to be assigned to property moduleName
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
