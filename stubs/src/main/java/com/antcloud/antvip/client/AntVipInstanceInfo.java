/* Stand-in for the outside antcloud antvip VIP client (not served by any registry): a query. */
package com.antcloud.antvip.client;

/**
 * The product and instance whose servers are wanted.
 */
public class AntVipInstanceInfo {

    private String instanceId;

    private String product;

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
