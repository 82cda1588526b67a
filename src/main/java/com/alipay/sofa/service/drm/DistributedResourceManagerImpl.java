/*
 * Turns DResource-annotated objects into DistributedResource entries and publishes them. register
 * checks the DRM flag, the object and its annotation, builds the entry, then realRegister, under
 * monitor, may add a JMX copy, always assembles TR, picks register or confreg, and stores the
 * entry in LocalResourcePool. uninstallResource walks that pool under the same monitor and removes
 * entries matched by object or class loader. When an id keeps survivors, the id's JMX bean is
 * rebuilt from them; when none remain, the id is unregistered from confreg and register.
 * unregister(id) removes a whole id without the monitor, and constructing any instance makes it
 * the DRMClient singleton.
 */
package com.alipay.sofa.service.drm;

import com.alipay.drm.client.api.model.DistributedResourceConstant;
import com.alipay.drm.client.assembly.confreg.ConfregAssembly;
import com.alipay.drm.client.assembly.register.RegisterAssembly;
import com.alipay.drm.client.assembly.tr.TRAssembly;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.sofa.service.api.annotation.drm.DResource;
import com.alipay.sofa.service.api.drm.DRMClient;
import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.drm.assembly.jmx.JMXAssembly;
import com.alipay.sofa.service.drm.builder.DistributedResourceBuilder;
import com.alipay.sofa.service.model.drm.DistributedResource;
import com.alipay.sofa.service.spi.drm.DistributedResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;

/**
 * Keeps each registered resource in a local pool and publishes it through TR, through either
 * register or confreg, and when needed as a JMX bean. Registration and uninstall (by bean or by
 * classloader) run under monitor.
 */
public class DistributedResourceManagerImpl implements DistributedResourceManager, DistributedResourceLogger {
    /**
     * Serializes realRegister and uninstallResource only; unregister, the find methods and
     * resetAll run without it.
     */
    private final Object                 monitor                     = new Object();
    private JMXAssembly                  jmxAssembler                = new JMXAssembly();

    private TRAssembly                   trAssembly                  = TRAssembly.getInstance();
    private ConfregAssembly              confregAssembly             = ConfregAssembly.getInstance();
    private RegisterAssembly             registerAssembly            = RegisterAssembly.getInstance();

    private DistributedResourceBuilder   distributedResourceBuilder  = new DistributedResourceBuilder();
    /**
     * Holds per-id lists of registered entries plus at most one JMX copy per id; every lookup and
     * removal here goes through it.
     */
    private LocalResourcePool            localResourcePool           = new LocalResourcePool();

    /**
     * 首先加入到DRMClient中
     */
    public DistributedResourceManagerImpl() {
        // The last manager constructed becomes the singleton; when DRMClient.getInstance creates
        // one, this call re-enters the same lock on that thread and stores the same object.
        DRMClient.setInstance(this);
    }

    /**
     * No setup is done here; all collaborators are created in field initializers.
     */
    @Override
    public void init() {

    }

    /**
     * Returns null without registering when DRM is disabled, the object is null, or its class
     * carries no DResource annotation; otherwise the builder derives the entry's id and metadata.
     */
    @Override
    public DistributedResource register(Object resourceObject) {
        if (!DistributedResourceConstant.DRM_ENABLED) {
            DrmLogger.log_boot.warn("DRM disabled, register failed! ");
            return null;
        }

        if (resourceObject == null) return null;

        DResource ann = resourceObject.getClass().getAnnotation(DResource.class);
        if (ann == null) {
            return null;
        }

        DistributedResource distributedResource = distributedResourceBuilder.build(resourceObject);
        return realRegister(distributedResource, resourceObject);
    }

    /**
     * Same checks as register(Object), but the built id is overwritten with the caller's id before
     * registering, so the pool key and the JMX copy use that id.
     */
    @Override
    public DistributedResource register(Object resourceObject, String id) {
        if (!DistributedResourceConstant.DRM_ENABLED) {
            DrmLogger.log_boot.warn("DRM disabled, register failed! ");
            return null;
        }

        if (resourceObject == null) return null;

        DResource ann = resourceObject.getClass().getAnnotation(DResource.class);
        if (ann == null) {
            return null;
        }

        DistributedResource distributedResource = distributedResourceBuilder.build(resourceObject);
        distributedResource.setId(id);
        return realRegister(distributedResource, resourceObject);
    }

    /**
     * Runs every step under monitor. A RuntimeException from any assembly is logged and rethrown,
     * and the entry is then not added to the pool; steps already done, such as an assembled JMX
     * bean, stay in place.
     */
    private DistributedResource realRegister(DistributedResource distributedResource,
                                             Object targetObject) {
        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot.info("Register distributed resource [" + distributedResource + "]");
        }

        synchronized (monitor) {
            // Called on every registration, before its isAntCloud and isServerAvailable results
            // are read.
            ZdrmdataAddressPool.init();

            try {
                // JMX is used when not on AntCloud, when the data server is unavailable, or
                // whenever LOCAL_PORT_ENABLE is set. For example, on AntCloud with the server up
                // and the local port off, this branch is skipped.
                if ((!ZdrmdataAddressPool.isAntCloud() || !ZdrmdataAddressPool.isServerAvailable())
                    || DistributedResourceConstant.LOCAL_PORT_ENABLE) {
                    DistributedResource jmxDistributedResource = getJmxDistributedResource(distributedResource);
                    // The copy is assembled and recorded as a JMX bean only when addToProxy
                    // returns false; when it returns true, neither happens.
                    if (!distributedResourceBuilder.addToProxy(jmxDistributedResource, targetObject)) {
                        if (log_boot.isInfoEnabled()) {
                            log_boot.info("Distributed resource register JMX [" + distributedResource + "]");
                        }
                        jmxAssembler.assembly(jmxDistributedResource);
                        // getJmxDistributedResource returns null when copying fails, and then
                        // nothing is recorded for the id.
                        if(null != jmxDistributedResource){
                            localResourcePool.registerJMXResource(jmxDistributedResource.getId(), jmxDistributedResource);
                        }
                    }
                }

                // TR assembly runs for every registration, whichever way the JMX branch went.
                trAssembly.assembly(distributedResource.getV3Resource());

                // Exactly one of the two publication paths is used: register when the data server
                // is available, confreg otherwise.
                if (ZdrmdataAddressPool.isServerAvailable()) {
                    registerAssembly.assembly(distributedResource.getV3Resource());
                } else {
                    confregAssembly.assembly(distributedResource.getV3Resource());
                }

                // Reached only after all assemblies succeeded; registering the same id again
                // appends to that id's list instead of replacing it.
                localResourcePool.registerResource(distributedResource.getId(), distributedResource);
                if (log_boot.isInfoEnabled()) {
                    log_boot.info("Register distributed resource [" + distributedResource
                                  + "] success");
                }
            } catch (RuntimeException e) {
                DrmLogger.log_boot.error("Register distributed resource [" + distributedResource
                    + "] exception", e);
                throw e;
            }

            if (DrmLogger.log_boot.isInfoEnabled()) {
                DrmLogger.log_boot.info("Register distributed resource [" + distributedResource
                                        + "] completed");
            }
        }

        return distributedResource;
    }

    @Override
    public void uninstallResource(Object bean) {

        if (bean == null)
            return;
        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot.info("Uninstall distributed resource by bean or classloader!");
        }
        synchronized (monitor) {
            Map<String, List<DistributedResource>> resources = localResourcePool.getResources();
            // Iterates the pool's live map; an id whose list becomes empty stays as a key with an
            // empty list, so later finds return null and later registrations append to it.
            for (Map.Entry<String, List<DistributedResource>> entry : resources.entrySet()) {
                String id = entry.getKey();
                List<DistributedResource> distributedResourceList = entry.getValue();
                List<DistributedResource> uninstallObjList = new ArrayList<DistributedResource>();

                Iterator<DistributedResource> iterator = distributedResourceList.iterator();
                // find the bean itself, or all objs which classloader same or subcode of client's
                while (iterator.hasNext()) {
                    DistributedResource distributedResource = iterator.next();
                    if (distributedResource != null) {
                        Object resourceObject = distributedResource.getResourceObject();
                        if (resourceObject != null) {
                            if (resourceObject == bean
                                || checkClassLoader(bean, resourceObject.getClass().getClassLoader())) {
                                // Only TR is uninstalled for each matching entry here; confreg and
                                // register are unregistered below, and only once the id's list is
                                // empty.
                                trAssembly.uninstall(distributedResource.getV3Resource());
                                iterator.remove();
                                uninstallObjList.add(distributedResource);
                            }
                        }
                    }
                }
                // Any removal for this id drops its JMX bean; when entries survive, the bean is
                // rebuilt from them below.
                if(!uninstallObjList.isEmpty()){
                	DistributedResource jmxdistributedResource = localResourcePool.removeJMXResourceById(id);
                	if(jmxdistributedResource != null){
                		try {
                            jmxAssembler.unregister(jmxdistributedResource);
                            distributedResourceBuilder.unregister(jmxdistributedResource);
                        } catch (Exception e) {
                            DrmLogger.log_boot.error("UnRegister JMX distributed resource [" + jmxdistributedResource
                                    + "] exception", e);
                            // The wrapped exception ends the walk over the remaining ids; TR
                            // uninstalls and list removals already done for this id are kept.
                            throw new RuntimeException("UnRegister JMX distributed resource ["
                                    + jmxdistributedResource + "] exception", e);
                        }
                	}
                    // With no entries left for the id, each removed entry is unregistered from
                    // confreg and register; each failure is only logged, so it does not stop the
                    // next call.
                    if(distributedResourceList.isEmpty()){
                        for(DistributedResource distributedResource : uninstallObjList){
                            try {
                                confregAssembly.unregister(distributedResource.getV3Resource());
                            } catch (Exception e) {
                                log_monitor.error("Unregister config client exception!", e);
                            }
                            try {
                                registerAssembly.unregister(distributedResource.getV3Resource());
                            } catch (Exception e) {
                                log_monitor.error("Unregister zdrmdata exception!", e);
                            }
                        }
                    }else{
                    	// Every surviving entry is offered to addToProxy again or assembled as a
                    	// new JMX bean; only the first one recorded is kept, because
                    	// registerJMXResource ignores later ones for the same id.
                    	for (DistributedResource distributedResource : distributedResourceList) {
                    		DistributedResource jmxDistributedResource = getJmxDistributedResource(distributedResource);
                            if (!distributedResourceBuilder.addToProxy(jmxDistributedResource, jmxDistributedResource.getResourceObject())) {
                                if (log_boot.isInfoEnabled()) {
                                    log_boot.info("Distributed resource register JMX [" + distributedResource + "]");
                                }
                                jmxAssembler.assembly(jmxDistributedResource);
                                if(null != jmxDistributedResource){
                                    localResourcePool.registerJMXResource(jmxDistributedResource.getId(), jmxDistributedResource);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The first argument is the caller's bean. It matches when it is the stored loader or that
     * loader's direct parent, one level only; a null stored loader never matches.
     */
    private boolean checkClassLoader(Object classloader, ClassLoader storeClassloader) {
        
        return storeClassloader != null && (storeClassloader == classloader
                || storeClassloader.getParent() == classloader);
    }

    /**
     * Builds a separate DistributedResource from the same id, domain, group and version, then
     * copies the listed fields across. Returns null for null input, or when the constructor throws
     * MalformedObjectNameException, which is logged with the dataId.
     */
    private DistributedResource getJmxDistributedResource(DistributedResource distributedResource) {

        DistributedResource jmxDistributedResource = null;
        try {

            if(null == distributedResource){
                return null;
            }
            jmxDistributedResource = new DistributedResource(distributedResource.getId(),
                    distributedResource.getDomain(),
                    distributedResource.getGroup(),
                    distributedResource.getVersion());
            jmxDistributedResource.setGroupManageable(distributedResource.isGroupManageable());
            jmxDistributedResource.setObjectName(distributedResource.getObjectName());
            jmxDistributedResource.setDataId(distributedResource.getDataId());
            jmxDistributedResource.setExtensionProperties(distributedResource
                    .getExtensionProperties());
            jmxDistributedResource.setAttributes(distributedResource.getAttributes());
            jmxDistributedResource.setOperations(distributedResource.getOperations());
            jmxDistributedResource.setDesc(distributedResource.getDesc());
            jmxDistributedResource.setImplementation(distributedResource.getImplementation());
            jmxDistributedResource.setUpdateMethod(distributedResource.getUpdateMethod());
            jmxDistributedResource.setReset(distributedResource.getReset());
            jmxDistributedResource.setResourceObject(distributedResource.getResourceObject());
        } catch (MalformedObjectNameException e) {
            log_boot.error("copy distributedResource error, dataId:"
                    + distributedResource.getDataId());
        }
        return jmxDistributedResource;
    }

    @Override
    public void unregister(String id) {
        log_monitor.info("Unregister v1 distributed resource [" + id + "]");
        DistributedResource distributedResource = localResourcePool.removeResourceById(id);

        try {
            // The JMX bean is removed first and even when the pool holds nothing for the id; its
            // errors are logged, not thrown.
            DistributedResource jmxResource = localResourcePool.removeJMXResourceById(id);
            if (null != jmxResource) {
                jmxAssembler.unregister(jmxResource);
                distributedResourceBuilder.unregister(jmxResource);
            }
        } catch (Exception e) {
            log_monitor.error("Unregister jmx bean error！", e);
        }

        // Stops before the backend calls when the id was unknown or its list was already empty
        // after an uninstall.
        if (null == distributedResource) {
            log_monitor.info("Can not find resource attribute with id:" + id);
            return;
        }

        // Each backend is unregistered in its own try, so a failure in confreg does not skip
        // register or TR.
        try {
            confregAssembly.unregister(distributedResource.getV3Resource());
        } catch (Exception e) {
            log_monitor.error("Unregister config client exception!", e);
        }

        try {
            registerAssembly.unregister(distributedResource.getV3Resource());
        } catch (Exception e) {
            log_monitor.error("Unregister zdrmdata exception!", e);
        }

        // Unlike uninstallResource, which calls trAssembly.uninstall, this path calls
        // trAssembly.unregister.
        try {
            trAssembly.unregister(distributedResource.getV3Resource());
        } catch (Exception e) {
            log_monitor.error("Unregister TR handler exception!", e);
        }
    }

    @Override
    public Collection<DistributedResource> findAllResources() {
        return localResourcePool.findAllResources();
    }

    @Override
    public DistributedResource findResourceById(String id) {
        return localResourcePool.findResourceById(id);
    }

    @Override
    public void resetAll() {
        localResourcePool.resetAll();
    }

}
