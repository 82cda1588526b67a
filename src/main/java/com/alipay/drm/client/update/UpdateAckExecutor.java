/*
 * Records, per dataId, which version this client last acknowledged and when, through
 * DistributedResourceAttributeHolder; errors are logged, never thrown.
 */
package com.alipay.drm.client.update;

import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.DrmAck;
import com.alipay.drm.client.logger.DrmLogger;

import java.util.Date;

public class UpdateAckExecutor {
	public static void updateDrmAckVersion(String dataId,int remoteVersion){
		try {
            // Negative versions, such as the -1 left by a command without a version, skip the ack
            // entirely.
            if (remoteVersion <= -1) {
                return;
            }
			DrmAck drmAck = DistributedResourceAttributeHolder.getDrmAck(dataId);
			if(drmAck == null){
				drmAck = new DrmAck();
				drmAck.setVersion(remoteVersion);
				drmAck.setAckTime(new Date());
				DistributedResourceAttributeHolder.setDrmAck(dataId, drmAck);
			}else{
				// The same version only refreshes the time in place; any other version, lower or
				// higher, replaces the entry with a new DrmAck.
				if(drmAck.getVersion() == remoteVersion){
					drmAck.setAckTime(new Date());
				}else{
					DrmAck ack = new DrmAck();
					ack.setVersion(remoteVersion);
					ack.setAckTime(new Date());
					DistributedResourceAttributeHolder.setDrmAck(dataId, ack);
				}
			}
		} catch (Exception e) {
			DrmLogger.log_monitor.error("updateDrmAckVersion error, dataId = "+dataId+" version = "+remoteVersion,e);
		}
	}
}
