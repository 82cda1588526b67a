package com.antcloud.antvip.client;

import java.util.List;

/**
 * Stand-in for the VIP client's listener of a product's server list.
 */
public interface AntVipListener {

    void onChanged(List<RealServer> realServers);
}
