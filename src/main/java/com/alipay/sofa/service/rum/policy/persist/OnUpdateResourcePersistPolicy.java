/*
 * A persist policy for the OnUpdate type. It keeps a properties file named after the resource id
 * in the temp location. On each call it reads the file, sets the attribute name to the new value,
 * and writes all entries back.
 */
package com.alipay.sofa.service.rum.policy.persist;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 对应策略 Policy.OnUpdate
 */
public class OnUpdateResourcePersistPolicy extends DefaultResourcePersistPolicy {
    
    public OnUpdateResourcePersistPolicy(){
        super();
    }

    @Override
    public void persistResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value) throws IOException{
        
        // The attribute must have a resource; its id names the file, so resource id r1 uses
        // r1.properties.
        String resourceId = resourceAttribute.getResource().getId();
        
        File propertiesFile = getFileInTempDir(resourceId + ".properties");
        final Properties ps = new Properties();
        // Existing entries are loaded first so that store writes them back together with the
        // changed key; a newly created file loads as empty.
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            ps.load(in);
        }
        // A null value makes setProperty throw NullPointerException, because Properties does not
        // accept null values.
        ps.setProperty(resourceAttribute.getAttrName(), value);
        try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
            ps.store(out, "===========Distributed Resource Persistence===========");
        }

    }
}
