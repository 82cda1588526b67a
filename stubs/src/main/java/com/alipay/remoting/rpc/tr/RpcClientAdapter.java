/* Stand-in for the outside bolt remoting library (not served by any registry): a client that speaks the TR protocol (code 13). */
package com.alipay.remoting.rpc.tr;

import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.protocol.Protocols;
import com.alipay.remoting.rpc.tr.protocol.TrProtocol;

/** Same as RpcClient, but every call goes out as protocol 13 whatever the Url says. */
public class RpcClientAdapter extends RpcClient {

    public RpcClientAdapter() {
        Protocols.registerProtocol(TrProtocol.PROTOCOL_CODE, new TrProtocol());
    }

    @Override
    protected byte protocolOf(Url url) {
        return TrProtocol.PROTOCOL_CODE;
    }
}
