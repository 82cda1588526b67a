/*
 * An update policy for the Lazy type that leaves the target unchanged; the persist step still runs
 * before it.
 */
package com.alipay.sofa.service.rum.policy.update;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;

public class LazyResourceUpdatePolicy extends DefaultResourceUpdatePolicy {

    @Override
    public void updateResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value) {
        //do nothing
    }
}
