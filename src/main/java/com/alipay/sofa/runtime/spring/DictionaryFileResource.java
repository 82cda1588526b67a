package com.alipay.sofa.runtime.spring;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.FileSystemResource;

/**
 * A resource for the files in the default dictionary,like META-INF/spring
 * Extends FileSystemResource is easily to get the absolute file path
 */
public class DictionaryFileResource extends FileSystemResource {
    private String appBelongsTo;

    private InputStream inputStream;

    /**
     * Content comes only from the given stream, and the same instance is returned on every call.
     * The file name only supplies path information. The description is the owning app name, null
     * when built through the one-argument constructor.
     */
    public DictionaryFileResource(InputStream inputStream, String fileName, String appBelongsTo) {
        this(fileName);
        this.appBelongsTo = appBelongsTo;
        this.inputStream = inputStream;
    }

    public DictionaryFileResource(String file) {
        super(file);
    }

    @Override
    public String getDescription() {
        return appBelongsTo;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }
}
