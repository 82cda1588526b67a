/* Stand-in for the outside antcloud antvip VIP client (not served by any registry): a listener of a product's server list. */
package com.antcloud.antvip.client;

import java.util.List;

public interface AntVipListener {

    void onChanged(List<RealServer> realServers);
}
