/*
 * Callback that receives an event when a resource's properties change.
 */
package com.alipay.drm.client.file;

public interface ResourceValueChangedListener {

    public void onChanged(ResourceValueChangedEvent resourceValueChangedEvent);

}
