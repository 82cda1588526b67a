/*
 * Holds mutable state that address handlers share: a working address list, a log of pathway
 * entries, a disposed flag and a target app name.
 */
package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.core.address.AddressInfo;

import java.util.ArrayList;
import java.util.List;

public class SofaAddressContext {
    private boolean disposed;
    /**
     * The list object is never replaced, so a reference taken from getAddresses sees every later
     * clear-and-add.
     */
    private List<AddressInfo> addresses =new ArrayList<>();
    private final List<String> pathway =new ArrayList<>();
    /**
     * Stays "-" until setToAppName is called.
     */
    private String toAppName="-";
    public boolean isDisposed() {
        return disposed;
    }

    public void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    public List<AddressInfo> getAddresses() {
        return addresses;
    }

    public void addPathway(String pathway) {
        this.pathway.add(pathway);
    }

    public List<String> getPathway() {
        return pathway;
    }

    public void clearAndAddAddress(AddressInfo address) {
       this.addresses.clear();
       this.addresses.add(address);
    }

    /**
     * Clears first, so passing the list from getAddresses itself leaves it empty.
     */
    public void clearAndAddAddresses(List<AddressInfo> addresses) {
       this.addresses.clear();
       this.addresses.addAll(addresses);
    }

    public String getToAppName() {
        return toAppName;
    }

    public void setToAppName(String toAppName) {
        this.toAppName = toAppName;
    }
}
