/*
 * Gives out one shared ResourceUpdateServiceImpl, created when this class loads, through a static
 * getter.
 */
package com.alipay.sofa.service.rum;

import com.alipay.sofa.service.rum.impl.ResourceUpdateServiceImpl;

public class ResourceUpdateServiceHolder {
    
    static ResourceUpdateService resourceUpdateService = new ResourceUpdateServiceImpl();
    
    public static ResourceUpdateService  getResourceUpdateService() {
        return resourceUpdateService;
    }
}
