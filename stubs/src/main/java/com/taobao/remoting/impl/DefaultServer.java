/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): a TR server on one port. */
package com.taobao.remoting.impl;

import com.alipay.remoting.rpc.RpcServer;
import com.alipay.remoting.rpc.protocol.Protocols;
import com.alipay.remoting.rpc.tr.protocol.TrProtocol;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.Server;

/** Listens on all addresses; requests come with the TR protocol (code 13). */
public class DefaultServer implements Server {

    private final RpcServer rpcServer;

    public DefaultServer(int port) {
        Protocols.registerProtocol(TrProtocol.PROTOCOL_CODE, new TrProtocol());
        this.rpcServer = new RpcServer(port);
    }

    @Override
    public void start() {
        rpcServer.start();
    }

    @Override
    public void stop() {
        rpcServer.stop();
    }

    @Override
    public void registerProcessor(RequestProcessor<?> processor) {
        rpcServer.registerUserProcessor(ProcessorAdapter.of(processor));
    }

    /** The bound port (useful when constructed with 0). */
    public int getPort() {
        return rpcServer.getPort();
    }
}
