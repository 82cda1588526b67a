package com.alipay.sofa.rpc.core.address;

/**
 * The weight that fault-tolerance regulation sets for an address as seen by one application.
 */
public class RegulationAddressAppWeight {

    /**
     * @return the regulated weight, or null when regulation has set none for this address (this
     *         program keeps no regulation data, so the address's own weight applies)
     */
    public static Integer getAppWeight(AddressInfo address, String appName) {
        return null;
    }
}
