/*
 * A persist policy that stores nothing, used for the Default type and as the base class for
 * file-backed policies. Its helper resolves a file name against a temp directory found on the
 * class path. If there is no such directory, it uses the working directory instead. Either way it
 * creates an empty file when the file does not exist.
 */
package com.alipay.sofa.service.rum.policy.persist;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;
import com.alipay.sofa.service.rum.policy.ResourcePersistPolicy;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * 资源持久化策略
 */
public class DefaultResourcePersistPolicy implements ResourcePersistPolicy {
    
    public DefaultResourcePersistPolicy() {
    }

    /**
     * Does nothing and never throws, so the Default persist type leaves no trace.
     */
    @Override
    public void persistResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value) throws IOException{
    }
    
    
    /**
     * 获取文件名fileName在temp目录下对应的文件，不存在时创建
     * @param fileName
     * @return
     * @throws IOException
     */
    protected File getFileInTempDir(String fileName) throws IOException {
        
        // Looks up a resource named temp through the context class loader; it is used only if it
        // maps to a directory on disk.
        URL tempURL = Thread.currentThread().getContextClassLoader().getResource("temp");
        if (null != tempURL) {
            File tempDIR = new File(tempURL.getPath());   //获取temp文件夹下的资源
            if (tempDIR.isDirectory()) {
                // createNewFile does nothing when the file already exists, so existing content is
                // kept.
                File tempFile = new File(tempDIR.getPath() + "/" + fileName);
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                return tempFile;
            }
        }
        
        // Fallback when temp is missing or not a directory: the name is resolved against the
        // current working directory.
        File tempFile = new File(fileName);  //直接获取此文件名的资源，相对当前目录
        if (!tempFile.exists()) {
            tempFile.createNewFile();
        }
        return tempFile;
    }
}
