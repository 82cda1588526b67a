/*
 * Guice module that contributes to multibinder sets and maps shared with other modules, so each
 * binding adds to a collection instead of replacing one. The set of invoke wrappers bound here is
 * injected into TBRemotingRPCProtocolComponent.setInvokeServices, which indexes each wrapper's
 * service under its upper-cased invoke type. Each nested wrapper pairs a fixed type string with a
 * factory method for its InvokeService.
 */
package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.spi.InvokeService;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;
import com.alipay.sofa.rpc.remoting.tr.codec.SerializerCacheCleaner;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaRequestSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaResponseSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.codec.TrSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.invoke.CallbackInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.FutureInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.InvokeWrapper;
import com.alipay.sofa.rpc.remoting.tr.invoke.OnewayInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.SyncInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.protocol.TBRemotingRPCProtocolComponent;
import com.alipay.sofa.rpc.remoting.tr.server.BoltProcessor;
import com.google.inject.Inject;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

/**
 * Registers the "DEFAULT" protocol, the Bolt server processor, one wrapper per invoke type, the
 * request and response serialization wrappers, and the cleaner of the codec's class caches.
 */
public class TrProtocolModule extends RpcModule {

    @Override
    protected void configure() {
        MapBinder<String, RPCProtocolService> bindingAdapter = MapBinder.newMapBinder(binder(), String.class,
            RPCProtocolService.class);
        // The key is the same "DEFAULT" constant that the component returns from getType and that
        // ProviderServerModule uses to key its server, so the protocol and its server line up
        // under one name.
        bindingAdapter.addBinding(TBRemotingRPCProtocolComponent.RPC_PROTOCOL_TYPE).to(TBRemotingRPCProtocolComponent.class);

        // server processor绑定
        Multibinder<UserProcessor> serverProcessorBinder = Multibinder.newSetBinder(binder(), UserProcessor.class);
        serverProcessorBinder.addBinding().to(BoltProcessor.class);

        // server端invokeWrapper绑定
        Multibinder<InvokeWrapper> invokeBinder = Multibinder.newSetBinder(binder(), InvokeWrapper.class);
        // Type strings must stay distinct after upper-casing: the protocol component keys a map by
        // them, so two wrappers with the same type would leave only whichever the set iterates
        // last.
        invokeBinder.addBinding().to(SyncInvokeWrapper.class);
        invokeBinder.addBinding().to(CallbackInvokeWrapper.class);
        invokeBinder.addBinding().to(FutureInvokeWrapper.class);
        invokeBinder.addBinding().to(OnewayInvokeWrapper.class);

        //SerializationService绑定
        Multibinder<TrSerializationWrapper> serialBinder = Multibinder.newSetBinder(binder(),
            TrSerializationWrapper.class);
        serialBinder.addBinding().to(SofaRequestSerializationWrapper.class);
        serialBinder.addBinding().to(SofaResponseSerializationWrapper.class);

        // Adds the serializer's cache cleaner to the shared RemotingCacheCleaner set, alongside
        // any cleaners other modules contribute.
        Multibinder.newSetBinder(binder(), RemotingCacheCleaner.class).addBinding().to(SerializerCacheCleaner.class);
    }

    public static class SyncInvokeWrapper implements InvokeWrapper {

        @Override
        public String getInvokeType() {
            return "SYNC";
        }

        @Override
        public InvokeService getInvokeService() {
            // Builds a new component on each call; the protocol component calls this once per
            // wrapper during injection and keeps that instance for every later request.
            return new SyncInvokeComponent();
        }
    }

    public static class CallbackInvokeWrapper implements InvokeWrapper {

        /**
         * Set by field injection, so it is filled only when Guice creates the wrapper, as the
         * multibinder does; calling getInvokeService on a wrapper built with new would pass null
         * on.
         */
        @Inject
        private DataStoreService dataStoreService;

        @Override
        public String getInvokeType() {
            return "CALLBACK";
        }

        @Override
        public InvokeService getInvokeService() {
            CallbackInvokeComponent component = new CallbackInvokeComponent();
            // The component is created with new rather than by Guice, so its DataStoreService has
            // to be handed over from the wrapper's injected field.
            component.setDataStoreService(dataStoreService);
            return component;
        }
    }

    public static class FutureInvokeWrapper implements InvokeWrapper {

        @Override
        public String getInvokeType() {
            return "FUTURE";
        }

        @Override
        public InvokeService getInvokeService() {
            return new FutureInvokeComponent();
        }
    }

    public static class OnewayInvokeWrapper implements InvokeWrapper {

        @Override
        public String getInvokeType() {
            return "ONEWAY";
        }

        @Override
        public InvokeService getInvokeService() {
            return new OnewayInvokeComponent();
        }
    }

}
