/*
 * Parses an update command for a dataId and applies the resulting value through
 * ResourceAttributeUpdater. Legacy dataIds with old-style commands go to UpdateCommandExecutorV1;
 * a command ending in ":L@DRM" carries its value inline; one starting "CMD:" and ending ":R@DRM"
 * carries a version, which is checked against the local cache and the last ack before the value is
 * loaded remotely and stored in the cache. Every other shape is logged and dropped, and most
 * failures before the final update are swallowed.
 */
package com.alipay.drm.client.update;

import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.DrmAck;
import com.alipay.drm.client.assembly.DrmValue;
import com.alipay.drm.client.assembly.LocalValueCache;
import com.alipay.drm.client.data.RemoteResourceDataLoader;
import com.alipay.drm.client.logger.DrmLogger;

import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;

public class UpdateCommandExecutor {

    public static void executeCommand(String originalCommand, String dataId, String channel) throws Exception {
        if (null == originalCommand) {
            return;
        }
        String stringValue;
        // Stays -1 unless a versioned command sets it, and -1 later tells UpdateAckExecutor to
        // record nothing.
        int remoteVersion = -1;

        // 旧版 dataId 且非新格式命令时，调用旧版中的数据更新方案
        if (StringUtils.contains(dataId, ",version=1.0") && !originalCommand.endsWith(":R@DRM") && !originalCommand.endsWith(":L@DRM")) {
            UpdateCommandExecutorV1.executeCommand(originalCommand, dataId, channel);
            return;
        }

        if (originalCommand.endsWith(":L@DRM")) {
            // Example: "abc:L@DRM" yields the value "abc"; remoteVersion stays -1, so the value is
            // applied without an ack.
            stringValue = StringUtils.substring(originalCommand, 0, originalCommand.length() - ":L@DRM".length());
        } else if (originalCommand.endsWith(":R@DRM")) {
            if (originalCommand.startsWith("CMD:")) {
                String commandBody = StringUtils
                        .substring(originalCommand, 0, originalCommand.length() - ":R@DRM".length());
                String versionString = null;
                try {
                    // The command without its ":R@DRM" suffix must parse as a JMX object name
                    // whose key properties include version; those properties become the remote
                    // load parameters.
                    ObjectName objectName = new ObjectName(commandBody);
                    
                    LocalValueCache cache = DistributedResourceAttributeHolder.getCaches().get(dataId);
                    // Without a local cache entry there is no version to compare, so the command
                    // is dropped instead of loaded.
                    if (null == cache) {
                        DrmLogger.log_monitor.warn("Can't find local drm version for dataId: " + dataId);
                        return;
                    }
                    
                    int localVersion = cache.getDrmValue().getVersion();
                    Map<String, String> params = objectName.getKeyPropertyList();
                    versionString = params.get("version");
                    // A missing or non-numeric version ends in NumberFormatException, and the
                    // command is ignored.
                    int commandVersion = Integer.valueOf(versionString);
                	
                    // Example: with local version 7 and ack 6, command version 7 re-applies the
                    // cached value as version 7 and returns; ack 7 means it was already applied
                    // and the command is ignored; ack 8, no ack or no cached value is logged and
                    // falls through to a remote load.
                    if(commandVersion == localVersion){
                    	DrmAck drmAck = DistributedResourceAttributeHolder.getDrmAck(dataId);
                		if(null != drmAck){
                			int ackVersion = drmAck.getVersion();
                			if(ackVersion < localVersion){
                    			DrmValue drmValue = DistributedResourceAttributeHolder.getDrmValue(dataId); // 获取本地最新的值
                    			if(null != drmValue){
                                    // Set before the update so that, if re-applying fails, the
                                    // catch below rethrows instead of swallowing.
                                    remoteVersion = commandVersion;
                    			    DrmLogger.log_monitor.warn("Command version equals to local version but is greater than ack version, version = "+versionString+" ackVersion = "+ackVersion);
                        			ResourceAttributeUpdater.updateStringValueForDataId(drmValue.getStringValue(), dataId, remoteVersion, channel);
                        			return;
                    			}else{
                    				DrmLogger.log_monitor.warn("Can't find local drm value for dataId = "+dataId);
                    			}
                			}else if(ackVersion == localVersion){
                        		DrmLogger.log_monitor.info("Ack version that equals to local version was ignored, dataId = "+dataId+" version = "+versionString);
                        		return;
                        	}else{
                        		DrmLogger.log_monitor.warn("Ack version is greater than local version, dataId = "+dataId+" version = "+versionString+" ackVersion = "+ackVersion);
                        	}
                		}else{
                			DrmLogger.log_monitor.warn("Command version equals to local version but ack version is null, dataId = "+dataId+" version = "+versionString);
                		}
                    }
                    
                    params.put("dataId", dataId);
                    
                    DrmValue drmValue = RemoteResourceDataLoader.loadDrmValue(params);
                    String remoteValue = drmValue.getStringValue();
                    remoteVersion = drmValue.getVersion();
                    // Example: a loaded version of 0 or -3 is dropped before the cache is touched,
                    // so the local version stays as it was.
                    if (remoteVersion <= 0) { // version 小于等于 0 时忽略本次更新请求
                    	DrmLogger.log_monitor.warn("Invalid remote value was ignored, version = "+remoteVersion);
                        return;
                    }

                    stringValue = remoteValue;
                    // The cache changes before the attributes are set, so a later command with
                    // this version goes through the ack check above.
                    cache.setDrmValue(drmValue); // 更新本地缓存
                } catch (NumberFormatException e) {
                    DrmLogger.log_monitor.warn("Invalid command version was ignored, version = "+versionString, e);
                    return;
                } catch (MalformedObjectNameException e) {
                    DrmLogger.log_monitor.warn("Invalid format command was ignored: " + originalCommand, e);
                    return;
                } catch (Exception e) {
                    // Once remoteVersion is set, only the re-applied cached value can fail here:
                    // that failing update propagates. Any other failure is logged and swallowed,
                    // so the caller sees a normal return.
                    if (remoteVersion != -1) {
                        throw e;
                    }
                    DrmLogger.log_monitor.error("Command process error, dataId: " + dataId + " command: "
                            + originalCommand, e);
                    return;
                }
            } else {
                // A command ending ":R@DRM" without the "CMD:" prefix is dropped.
                DrmLogger.log_monitor.warn("Old format command was ignored: " + originalCommand);
                return;
            }
        } else {
            DrmLogger.log_monitor.warn("Invalid format command was ignored: " + originalCommand);
            return;
        }

        // Runs outside the try, so failures while applying an inline or remotely loaded value
        // propagate to the caller.
        ResourceAttributeUpdater.updateStringValueForDataId(stringValue, dataId, remoteVersion, channel);
    }
}
