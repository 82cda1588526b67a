/*
 * Registers, looks up and removes distributed resources for the DRM client. A register call builds
 * a DistributedResource from the given object and merges any non-empty Config values into it. It
 * then requires region and app to be set and wires the resource through the TR assembly. After
 * that it uses either the register assembly or the confreg assembly, depending on whether the
 * zdrmdata server is available, and caches the result in a LocalResourcePool. Unregister paths
 * remove entries from that pool and tear each resource down through the assemblies, logging and
 * swallowing each assembly's failure so the remaining steps still run.
 */
package com.alipay.drm.client.manager;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.DistributedResourceManager;
import com.alipay.drm.client.api.model.Config;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DistributedResourceConstant;
import com.alipay.drm.client.api.model.DrmValueResult;
import com.alipay.drm.client.assembly.confreg.ConfregAssembly;
import com.alipay.drm.client.assembly.register.RegisterAssembly;
import com.alipay.drm.client.assembly.tr.TRAssembly;
import com.alipay.drm.client.builder.DistributedResourceBuilder;
import com.alipay.drm.client.data.RemoteResourceDataLoader;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.heartbeat.HeartbeatThread;
import com.alipay.drm.client.logger.DrmLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DistributedResourceManagerImpl implements DistributedResourceManager {

    /**
     * The three assemblies are shared singletons obtained from getInstance, while the builder and
     * the resource pool are created fresh for each manager.
     */
    private final ConfregAssembly             confregAssembly;

    private final TRAssembly                  trAssembly;

    private final RegisterAssembly            registerAssembly;

    private final DistributedResourceBuilder  distributedResourceBuilder;

    private final LocalResourcePool           localResourcePool;

    public DistributedResourceManagerImpl() {
        this.confregAssembly = ConfregAssembly.getInstance();
        this.trAssembly = TRAssembly.getInstance();
        this.registerAssembly = RegisterAssembly.getInstance();
        this.distributedResourceBuilder = new DistributedResourceBuilder();
        this.localResourcePool = new LocalResourcePool();

        // Hands this object to DRMClient during construction, so it is reachable there before
        // init() or any register call.
        DRMClient.setInstance(this);
    }

    @Override
    public void init() {

    }

    /**
     * set data url
     *
     * @param zdrmdataURL
     */
    @Override
    public synchronized void setDataURL(String zdrmdataURL) {
        // Only stores the URL in the address pool; ZdrmdataAddressPool.init() is called later, on
        // every realRegister call.
        ZdrmdataAddressPool.setZdrmdataCompatibleUrl(zdrmdataURL);
    }

    /**
     * Register distributed resource
     *
     * @param resourceObject
     * @return
     */
    @Override
    public DistributedResource register(Object resourceObject) {

        // Checked on every register call. When DRM is disabled nothing is built or wired, and the
        // caller gets null.
        if (!DistributedResourceConstant.DRM_ENABLED) {
            DrmLogger.log_boot.warn("DRM disabled, register failed! ");
            return null;
        }

        // A null config means the resource keeps whatever id, app and region the builder derived
        // from the object itself.
        DistributedResource distributedResource = buildDistributedResource(resourceObject, null);
        return realRegister(distributedResource);
    }

    @Override
    public DistributedResource register(Object resourceObject, String app) {

        // Only the app name is set here; id and region stay null, so buildDistributedResource
        // keeps the builder's values for those.
        Config config = new Config();
        config.setAppName(app);

        return register(resourceObject, config);
    }

    @Override
    public DistributedResource register(Object resourceObject, String id, String app) {

        // Region is left null, so the builder's region is kept while id and app come from the
        // arguments when they are non-empty.
        Config config = new Config();
        config.setAppName(app);
        config.setId(id);

        return register(resourceObject, config);
    }

    @Override
    public DistributedResource register(Object resourceObject, Config config) {

        if (!DistributedResourceConstant.DRM_ENABLED) {
            DrmLogger.log_boot.warn("DRM disabled, register failed! ");
            return null;
        }

        DistributedResource distributedResource = buildDistributedResource(resourceObject, config);
        return realRegister(distributedResource);
    }

    /**
     * Returns null only for a null object. Otherwise it returns a resource whose region and app
     * are both non-empty, or throws IllegalArgumentException. Config fields that are null or empty
     * are ignored, so they never blank out a value the builder set.
     */
    private DistributedResource buildDistributedResource(Object resourceObject, Config config) {

        if (resourceObject == null) {
            DrmLogger.log_boot.warn("Null resource object skipped!");
            return null;
        }

        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot.info("Start building distributed resource ...");
        }

        DistributedResource distributedResource = distributedResourceBuilder
            .build(resourceObject);

        if (null != config) {

            //composite config
            if (null != config.getId() && !config.getId().isEmpty()) {
                distributedResource.setId(config.getId());
            }

            if (null != config.getAppName() && !config.getAppName().isEmpty()) {
                distributedResource.setApp(config.getAppName());
            }

            if (null != config.getRegion() && !config.getRegion().isEmpty()) {
                distributedResource.setRegion(config.getRegion());
            }

            // Domain is recomputed as region plus "." plus app only when a Config was passed; for
            // example, region "cn" and app "shop" give domain "cn.shop". Without a Config, the
            // builder's domain is left as it was.
            if (null != distributedResource.getRegion() && !distributedResource.getRegion().isEmpty() && null!=distributedResource.getApp()&& !distributedResource.getApp().isEmpty()) {
                distributedResource.setDomain(distributedResource.getRegion()+"."+distributedResource.getApp());
            }
        }

        //check and make the distributedResource bean
        if (null == distributedResource.getRegion() || distributedResource.getRegion().isEmpty()) {
            // These checks run after the merge, so a Config can supply a region or app that the
            // annotated object lacked; region is checked before app.
            throw new IllegalArgumentException("Region must be set!");
        } else if (null == distributedResource.getApp() || distributedResource.getApp().isEmpty()) {
            throw new IllegalArgumentException("AppName must be set!");
        }

        return distributedResource;
    }

    /**
     * A null input, which comes from a null resource object, returns null without touching the
     * address pool or any assembly.
     */
    private DistributedResource realRegister(DistributedResource distributedResource) {
        // a skipped (null) resource is not registered
        if (distributedResource == null) {
            return null;
        }

        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot.info("Register distributed resource [" + distributedResource + "]");
        }

        //init zdrmdata first
        ZdrmdataAddressPool.init();

        try {

            // registers assembly
            this.trAssembly.assembly(distributedResource);

            // Exactly one of the register and confreg assemblies runs, chosen by server
            // availability after the address pool init above; the TR assembly runs in either case
            // and always first.
            if(ZdrmdataAddressPool.isServerAvailable()){
                this.registerAssembly.assembly(distributedResource);
            }else{
                this.confregAssembly.assembly(distributedResource);
            }


            //cache distributed to local
            localResourcePool.registerResource(distributedResource.getId(),distributedResource);
        } catch (RuntimeException e) {
            // The pool is updated only when every assembly step returns normally; otherwise the
            // RuntimeException is logged with the resource and rethrown to the caller unchanged.
            DrmLogger.log_boot.error("Register distributed resource [" + distributedResource
                                     + "] exception", e);
            throw e;
        }

        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot.info("Register distributed resource [" + distributedResource
                                    + "] completed");
        }

        return distributedResource;
    }

    @Override
    public void resetAll() {

    }

    /**
     * Removes every cached resource whose implementation class was loaded by the given loader or
     * by a loader whose direct parent is the given one, calling trAssembly.uninstall for each. An
     * argument that is not a ClassLoader simply never matches.
     */
    @Override
    public void uninstallResource(Object classloader) {
        if(classloader == null){
            return;
        }
        if(DrmLogger.log_boot.isInfoEnabled()){
            DrmLogger.log_boot.info("Uninstall distributed resource by classloader!");
        }

        // Holds the pool's monitor for the whole walk, and removes entries through the list
        // iterator so the loop over that same list stays valid.
        synchronized (localResourcePool){
            Map<String, Map<String, List<DistributedResource>>> resources = localResourcePool.getResources();

            for(Entry<String, Map<String, List<DistributedResource>>> entry: resources.entrySet()){
                Map<String, List<DistributedResource>> distributedResourceMap = entry.getValue();
                for(Entry<String, List<DistributedResource>> distributedResourceEntry: distributedResourceMap.entrySet()){
                    // The resources uninstalled from this list alone.
                    List<DistributedResource> uninstallObjList = new ArrayList<DistributedResource>();
                    List<DistributedResource> distributedResourceList = distributedResourceEntry.getValue();
                    Iterator<DistributedResource> iterator = distributedResourceList.iterator();
                    while(iterator.hasNext()){
                        DistributedResource distributedResource = iterator.next();
                        if (distributedResource != null) {
                            Object implementation = distributedResource.getImplementation();
                            if (implementation != null && checkClassLoader(classloader, implementation.getClass().getClassLoader())) {
                                trAssembly.uninstall(distributedResource);
                                iterator.remove();
                                uninstallObjList.add(distributedResource);
                            }
                        }
                    }
                    // Confreg and register unregistration run only when this walk emptied the
                    // list. For example, if a list holds two resources and one matches, that one
                    // is uninstalled from TR but neither is unregistered, because the list is not
                    // empty. Each unregister failure goes to the monitor log and the loop
                    // continues.
                    if(!uninstallObjList.isEmpty() && distributedResourceList.isEmpty()){
                        for(DistributedResource distributedResource : uninstallObjList){
                            try {
                                confregAssembly.unregister(distributedResource);
                            } catch (Exception e) {
                                DrmLogger.log_monitor.error("Unregister config client exception!", e);
                            }
                            try{
                                registerAssembly.unregister(distributedResource);
                            }catch (Exception e){
                                DrmLogger.log_monitor.error("Unregister zdrmdata exception!", e);
                            }
                        }

                    }


                }

            }
        }

    }

    /**
     * True when the stored loader is the given object or has it as its direct parent. Classes from
     * the bootstrap loader report a null loader and never match.
     */
    private boolean checkClassLoader(Object classloader,ClassLoader storeClassloader){
        return storeClassloader != null && (storeClassloader == classloader || storeClassloader.getParent() == classloader);
    }

    /**
     * Collects every cached resource with this id before removing them from the pool, so each can
     * still be torn down after removal.
     */
    @Deprecated
    @Override
    public void unregister(String id) {
        DrmLogger.log_boot.info("Unregister distributed resource [" + id + "]");
        Collection<DistributedResource> resources = localResourcePool.findResourcesById(id);
        localResourcePool.removeResourceById(id);

        //opt unregister
        for(DistributedResource distributedResource:resources){
            doUnregister(distributedResource);
        }
    }

    @Override
    public void unregister(String app, String id) {
        DrmLogger.log_boot.info("Unregister distributed resource [" + app + "][" + id + "]");
        // If the pool returns null for this pair, doUnregister below does nothing.
        DistributedResource distributedResource = localResourcePool.removeResourceByAppAndId(app,id);
        //opt unregister
        doUnregister(distributedResource);
    }

    @Override
    public synchronized void unregisterByApp(String app) {
        DrmLogger.log_boot.info("Unregister distributed resource by app [" + app + "]");
        Collection<DistributedResource> resources = localResourcePool.findResourceByApp(app);
        if(null == resources || resources.isEmpty()){
            DrmLogger.log_boot.info("Nothing to unregister by app [" + app + "]");
        } else{
            for(DistributedResource resource : resources){
                DrmLogger.log_boot.info("Unregister distributed resource [" + app + "][" + resource.getId() + "]");
                localResourcePool.removeResourceByAppAndId(app, resource.getId());
                doUnregister(resource);
            }
        }
    }

    @Override
    public void disableHeartbeatModule() {
      // Only passes false to HeartbeatThread.setAllowUpdate; enableHeartbeatModule below passes
      // true.
      HeartbeatThread.setAllowUpdate(false);
    }

    @Override
    public void enableHeartbeatModule() {
      HeartbeatThread.setAllowUpdate(true);
    }

    /**
     * Tears a resource down through the confreg, register and TR assemblies in that order. Each
     * step has its own try block, so a failure is logged to the boot log and the next step still
     * runs; a null resource is ignored.
     */
    private void doUnregister(DistributedResource distributedResource){
        if (distributedResource != null) {
            try {
                confregAssembly.unregister(distributedResource);
            } catch (Exception e) {
                DrmLogger.log_boot.error("Unregister config client exception!", e);
            }
            try{
                registerAssembly.unregister(distributedResource);
            }catch (Exception e){
                DrmLogger.log_boot.error("Unregister zdrmdata exception!", e);
            }
            try {
                trAssembly.unregister(distributedResource);
            } catch (Exception e) {
                DrmLogger.log_boot.error("Unregister TR handler exception!", e);
            }
        }
    }

    @Override
    public Collection<DistributedResource> findAllResources() {
        // This and the lookups below delegate to the local pool; only pullDrmValue goes to
        // RemoteResourceDataLoader instead.
        return this.localResourcePool.findAllResources();
    }

    @Override
    public DrmValueResult pullDrmValue(String dataId) {
        return RemoteResourceDataLoader.pullDrmValue(dataId);
    }

    @Deprecated
    @Override
    public DistributedResource findResourceById(String id) {
        return this.localResourcePool.findResourceById(id);
    }

    @Override
    public DistributedResource findResourceByAppAndId(String appName, String id) {
        return this.localResourcePool.findResourceByAppAndId(appName,id);
    }

    @Override
    public Collection<DistributedResource> findResourceByApp(String appName) {
        return this.localResourcePool.findResourceByApp(appName);
    }
}
