/*
 * Applies an incoming update command to the local value of one dataId. The command string is
 * parsed into an ObjectValue. When it carries a version, the local cache and the recorded ack
 * decide whether to re-apply the cached value, skip the command, or load the value remotely; a
 * loaded value replaces the cached one. Every path that does not return early ends by handing the
 * value, dataId, version and channel to ResourceAttributeUpdater.updateStringValueForDataId. The
 * cache, ack and value records it reads are shared through DistributedResourceAttributeHolder.
 */
package com.alipay.drm.client.update;

import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.DrmAck;
import com.alipay.drm.client.assembly.DrmValue;
import com.alipay.drm.client.assembly.LocalValueCache;
import com.alipay.drm.client.data.RemoteResourceDataLoader;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.sofa.service.model.drm.ObjectValue;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 资源更新命令执行器(适用Command格式为V1的场景)
 *
 * 外部调用可以把一个command传递过来, 然后执行资源更新动作
 */
public class UpdateCommandExecutorV1 {

    /**
     * 外部来命令,更新dataId的值
     */
    public static void executeCommand(String command, String dataId, String channel) throws Exception {
        // itemValue and remoteVersion are filled by whichever branch runs and are read by the
        // single update call at the end.
        ObjectValue objectValue = null;
        String itemValue = null;
        int remoteVersion = -1;
        try {
            // A command that cannot be parsed is rethrown as a RuntimeException naming the dataId,
            // so no update happens.
            objectValue = new ObjectValue(command);
        } catch (Exception e) {
            throw new RuntimeException("无法根据资源[" + dataId + "]创建ObjectValue对象", e);
        }
        // A non-blank data_version means the command only announces a version and the value is
        // fetched remotely. A blank one means the value is carried inline in the command and
        // remoteVersion stays -1.
        final String version = objectValue.getKeyProperty("data_version");
        if (StringUtils.isNotBlank(version)) {
            LocalValueCache cache = DistributedResourceAttributeHolder.getCaches().get(dataId);

            // Without a cache entry there is no local version to compare against, so the versioned
            // command is dropped.
            if (cache == null) {
                DrmLogger.log_monitor.warn("Can't find local drm version for dataId = " + dataId);
                return;
            }

            int currentVersion = cache.getDrmValue().getVersion();

            int commandVersion;
            try {
                // A non-numeric version such as "abc" ends the command with a warning rather than
                // an exception.
                commandVersion = Integer.valueOf(version);
            } catch (NumberFormatException ex) {
                DrmLogger.log_monitor.warn("Invalid command version was ignored, version = " + version);
                return;
            }

            // The ack is consulted only when the command version matches the cached one; any other
            // version goes straight to the remote load below.
            if (commandVersion == currentVersion) {
                DrmAck ack = DistributedResourceAttributeHolder.getDrmAck(dataId);
                if (null != ack) {
                    int ackVersion = ack.getVersion();
                    // Example: cache at version 5 and ack at 4 means the cached value was never
                    // acknowledged, so it is pushed to the updater again as version 5 without a
                    // remote load.
                    if (ackVersion < currentVersion) {// ack version less than current version
                        DrmValue drmValue = DistributedResourceAttributeHolder.getDrmValue(dataId);
                        if (null != drmValue) {
                            // 此时 ACK version小于 Command version，说明放入 LocalCache 的数据并
                            // 非 上一次 ACK 的数据
                            DrmLogger.log_monitor.warn("Command version equals to local version but is greater than ack version, version = "
                                                       + version + " ackVersion = " + ackVersion);
                            itemValue = drmValue.getStringValue();
                            remoteVersion = commandVersion;
                            ResourceAttributeUpdater.updateStringValueForDataId(itemValue, dataId, remoteVersion, channel);
                            return;
                        } else {
                            // With no held value, control falls through to the remote load.
                            DrmLogger.log_monitor.warn("Can't find local drm value for dataId = " + dataId);
                        }
                    } else if (ackVersion == currentVersion) {
                        // Cache and ack both at the command version means the value was already
                        // applied, so nothing is done.
                        DrmLogger.log_monitor.info("Ack version that equals to local version was ignored, dataId = " + dataId + " version = " + version);
                        return;
                    } else {
                        // An ack ahead of the cache also falls through to the remote load.
                        DrmLogger.log_monitor.warn("Ack version is greater than local version, dataId = " + dataId + " version = " + version + " ackVersion = " + ackVersion);
                    }
                } else {
                    DrmLogger.log_monitor.warn("Command version equals to local version but ack version is null, dataId = " + dataId + " version = " + version);
                }
            }

            // The command's key properties, with dataId and version added, are the request
            // parameters for the remote loader.
            Map<String, String> params = objectValue.getKeyPropertyList();
            params.put("dataId", dataId);
            params.put("version", version);

            DrmValue drmValue = RemoteResourceDataLoader.loadDrmValue(params);
            itemValue = drmValue.getStringValue();
            remoteVersion = drmValue.getVersion();
            // A loaded version of 0 or less is rejected before the cache is touched, so the old
            // cached value stays.
            if (remoteVersion <= 0) {
                DrmLogger.log_monitor.warn("Invalid remote value was ignored, version = " + remoteVersion);
                return;
            }
            // Storing the value here means a later command with this same version matches at the
            // version check above.
            cache.setDrmValue(drmValue); // 放入到缓存中
        } else {
            // An unversioned command carries its value inline.
            itemValue = objectValue.getValue();
        }
        // remoteVersion is -1 here for inline values and the remote version otherwise.
        ResourceAttributeUpdater.updateStringValueForDataId(itemValue, dataId, remoteVersion, channel);
    }

}
