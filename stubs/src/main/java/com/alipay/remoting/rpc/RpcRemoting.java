/* Stand-in for the outside bolt remoting library (not served by any registry): what client and server share: processors, events, calls, dispatch. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.ConnectionEventProcessor;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.exception.CodecException;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.protocol.Protocols;
import com.alipay.remoting.rpc.protocol.SyncUserProcessor;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrCustomProcessor;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Both ends of a connection can send requests: a server may call back on a client's connection and
 * the client's registered processors answer. Requests are decoded on the connection's reader
 * thread, then handled on the processor's executor (or a shared daemon pool).
 */
public abstract class RpcRemoting {

    static final Logger                   LOGGER           = Logger.getLogger("com.alipay.remoting");
    static final ExecutorService          DEFAULT_EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory(
                                                               "remoting-biz", true));
    static final ScheduledExecutorService TIMER            = newTimer();
    private static final AtomicInteger    IDS              = new AtomicInteger();

    private final Map<String, UserProcessor<?>> processors = new ConcurrentHashMap<String, UserProcessor<?>>();
    private final Map<ConnectionEventType, List<ConnectionEventProcessor>> eventProcessors;

    RpcRemoting() {
        eventProcessors = new ConcurrentHashMap<ConnectionEventType, List<ConnectionEventProcessor>>();
    }

    /** Requests whose class name equals processor.interest() go to this processor. */
    public void registerUserProcessor(UserProcessor<?> processor) {
        processors.put(processor.interest(), processor);
    }

    public void addConnectionEventProcessor(ConnectionEventType type, ConnectionEventProcessor processor) {
        List<ConnectionEventProcessor> list = eventProcessors.get(type);
        if (list == null) {
            eventProcessors.putIfAbsent(type, new CopyOnWriteArrayList<ConnectionEventProcessor>());
            list = eventProcessors.get(type);
        }
        list.add(processor);
    }

    void fireEvent(ConnectionEventType type, RpcConnection connection) {
        List<ConnectionEventProcessor> list = eventProcessors.get(type);
        if (list == null) {
            return;
        }
        for (ConnectionEventProcessor processor : list) {
            try {
                processor.onEvent(connection.getRemoteAddress(), connection);
            } catch (Throwable t) {
                LOGGER.warning("Connection event processor " + processor + " threw " + t);
            }
        }
    }

    /** Called once when a connection of this endpoint closes. */
    void connectionClosed(RpcConnection connection) {
        fireEvent(ConnectionEventType.CLOSE, connection);
    }

    // ---- outgoing calls ----

    /** Sends a request; returns the pending call, or null for one-way. */
    InvokeFuture invoke(final RpcConnection connection, Object request, InvokeContext invokeContext,
                        final int timeoutMillis, InvokeCallback callback, byte protocol, byte serializer,
                        boolean oneway) throws RemotingException {
        final int id = IDS.incrementAndGet();
        Frame frame = new Frame(protocol, oneway ? Frame.ONEWAY : Frame.REQUEST, id, serializer);
        if (request != null) {
            frame.className = request.getClass().getName();
            frame.body = encode(protocol, request, serializer, invokeContext);
        }
        InvokeFuture future = null;
        if (!oneway) {
            future = new InvokeFuture(connection, invokeContext, callback);
            connection.pending.put(id, future);
            if (timeoutMillis > 0) {
                future.setTimeoutTask(TIMER.schedule(new Runnable() {
                    @Override
                    public void run() {
                        InvokeFuture expired = connection.pending.remove(id);
                        if (expired != null) {
                            expired.fail(new InvokeTimeoutException("Invoke timeout after " + timeoutMillis
                                                                    + " ms, address: "
                                                                    + connection.getRemoteAddress()));
                        }
                    }
                }, timeoutMillis, TimeUnit.MILLISECONDS));
            }
        }
        try {
            connection.send(frame);
        } catch (IOException e) {
            connection.pending.remove(id);
            connection.close();
            throw new RemotingException("Send request failed, address: " + connection.getRemoteAddress(), e);
        }
        return future;
    }

    Object invokeSync(RpcConnection connection, Object request, InvokeContext invokeContext, int timeoutMillis,
                      byte protocol, byte serializer) throws RemotingException, InterruptedException {
        InvokeFuture future = invoke(connection, request, invokeContext, timeoutMillis, null, protocol,
            serializer, false);
        return future.get(timeoutMillis > 0 ? timeoutMillis : -1);
    }

    // ---- incoming frames ----

    void onFrame(RpcConnection connection, Frame frame) {
        try {
            if (frame.kind == Frame.RESPONSE) {
                InvokeFuture future = connection.pending.remove(frame.id);
                if (future != null) {
                    future.complete(frame);
                }
            } else if (frame.kind == Frame.REQUEST || frame.kind == Frame.ONEWAY) {
                handleRequest(connection, frame);
            }
        } catch (Throwable t) {
            LOGGER.warning("Handling a frame from " + connection + " failed: " + t);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void handleRequest(RpcConnection connection, Frame frame) {
        final long arriveTime = System.currentTimeMillis();
        final InvokeContext invokeContext = new InvokeContext();
        final RpcAsyncContext asyncContext = new RpcAsyncContext(connection, frame, invokeContext);
        final UserProcessor processor = processors.get(frame.className);
        if (processor == null) {
            asyncContext.sendError("No user processor found for request: " + frame.className);
            return;
        }
        final Object request;
        try {
            // The whole body is always decoded here on the connection's reader thread; bolt by
            // default reads only the class name on its IO thread and deserializes the body on the
            // processor's executor.
            request = decode(frame, invokeContext, processor.getClass().getClassLoader());
        } catch (RemotingException e) {
            asyncContext.sendException(e);
            return;
        }
        final RpcBizContext bizContext = new RpcBizContext(connection, invokeContext);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each request is handled however long it waited; bolt sends the client's timeout
                // with the request and by default drops one that has already expired before the
                // processor runs.
                invokeContext.put("bolt.invoke.wait.time", System.currentTimeMillis() - arriveTime);
                try {
                    if (processor instanceof SyncUserProcessor) {
                        asyncContext.sendResponse(((SyncUserProcessor) processor).handleRequest(bizContext, request));
                    } else if (processor instanceof AsyncUserProcessor) {
                        ((AsyncUserProcessor) processor).handleRequest(bizContext, asyncContext, request);
                    } else {
                        asyncContext.sendError("Unsupported user processor: " + processor.getClass().getName());
                    }
                } catch (Throwable t) {
                    asyncContext.sendException(t);
                }
            }
        };
        Executor executor = processor.getExecutor() != null ? processor.getExecutor() : DEFAULT_EXECUTOR;
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            if (processor instanceof TrCustomProcessor) {
                asyncContext.sendResponse(((TrCustomProcessor) processor).onRejectedExecutionException(request));
            } else {
                // A busy pool, like a missing processor, reaches the client only as error text and
                // a plain RemotingException, where bolt answers with dedicated statuses such as
                // SERVER_THREADPOOL_BUSY and NO_PROCESSOR.
                asyncContext.sendError("Server thread pool busy, request: " + frame.className);
            }
        }
    }

    // ---- body coding ----

    static byte[] encode(byte protocolCode, Object obj, byte serializer, InvokeContext invokeContext)
        throws CodecException {
        Protocol protocol = protocolOf(protocolCode);
        InvokeContext previous = InvokeContextUtil.getInvokeContext();
        InvokeContextUtil.setInvokeContext(invokeContext);
        try {
            return protocol.encode(obj, serializer, invokeContext);
        } catch (CodecException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CodecException("Encode failed: " + obj.getClass().getName() + ": " + e, e);
        } finally {
            InvokeContextUtil.setInvokeContext(previous);
        }
    }

    /** Decodes a frame body with the given context class loader (null: leave it). */
    static Object decode(Frame frame, InvokeContext invokeContext, ClassLoader classLoader) throws CodecException {
        if (frame.className.isEmpty()) {
            return null;
        }
        Protocol protocol = protocolOf(frame.protocol);
        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        InvokeContext previous = InvokeContextUtil.getInvokeContext();
        InvokeContextUtil.setInvokeContext(invokeContext);
        if (classLoader != null) {
            thread.setContextClassLoader(classLoader);
        }
        try {
            return protocol.decode(frame.className, frame.body, frame.serializer, invokeContext);
        } catch (CodecException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CodecException("Decode failed: " + frame.className + ": " + e, e);
        } finally {
            thread.setContextClassLoader(previousLoader);
            InvokeContextUtil.setInvokeContext(previous);
        }
    }

    /** One daemon thread for call timeouts and heartbeats; a cancelled timeout leaves its queue at once. */
    private static ScheduledExecutorService newTimer() {
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("remoting-timer",
            true));
        timer.setRemoveOnCancelPolicy(true);
        return timer;
    }

    private static Protocol protocolOf(byte code) throws CodecException {
        Protocol protocol = Protocols.getProtocol(code);
        if (protocol == null) {
            throw new CodecException("Unknown protocol code " + code);
        }
        return protocol;
    }
}
