package com.antcloud.antvip.client;

/**
 * Stand-in for the VIP client's query: the product and instance whose servers are wanted.
 */
public class AntVipInstanceInfo {

    private String instanceId;

    private String product;

    public String getInstanceId() {
        return instanceId;
    }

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
