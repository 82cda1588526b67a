/*
 * Stands in for a Guice Injector that is still being built elsewhere. It is handed a Future of the
 * real injector, and on first use each Injector method blocks until that Future yields, then
 * forwards the call to the result. The resolved injector is cached in a volatile field under
 * double-checked locking, so later calls skip both the lock and the wait. A failed or interrupted
 * wait surfaces as a RuntimeException from whichever method triggered it.
 */
package com.alipay.sofa.runtime.spi;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.MembersInjector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeConverterBinding;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * 异步获取Injector对象，在使用的时候同步阻塞等待获取。
 */
public class AsyncInjector implements Injector {

    /**
     * Null until the future's value is first fetched. It is volatile so that a thread seeing it
     * non-null also sees the fully built injector without taking the lock.
     */
    private volatile Injector realInjector;
    /**
     * Consulted only while realInjector is null; its get() may block the first caller for as long
     * as the build takes.
     */
    private Future<Injector> injectorFuture;
    private final Object lock = new Object();

    public AsyncInjector(Future<Injector> injectorFuture) {
        this.injectorFuture = injectorFuture;
    }

    private Injector getRealInjector() {
        if (realInjector == null) {
            synchronized (lock) {
                // Re-checked inside the lock because another thread may have stored the injector
                // while this one waited, which avoids a second get().
                if (realInjector == null) {
                    try {
                        this.realInjector = injectorFuture.get();
                    } catch (Throwable e) {
                        // The field stays null on failure, so the next call tries get() again; a
                        // Future that completed exceptionally throws on each such attempt.
                        throw new RuntimeException("get injector fail", e);
                    }

                }
            }
        }
        return realInjector;
    }

    @Override
    public void injectMembers(Object o) {
        // Every method below has this shape: resolve the injector, possibly blocking, then
        // delegate the call with its arguments and result unchanged.
        getRealInjector().injectMembers(o);
    }

    @Override
    public <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> typeLiteral) {
        return getRealInjector().getMembersInjector(typeLiteral);
    }

    @Override
    public <T> MembersInjector<T> getMembersInjector(Class<T> aClass) {
        return getRealInjector().getMembersInjector(aClass);
    }

    @Override
    public Map<Key<?>, Binding<?>> getBindings() {
        return getRealInjector().getBindings();
    }

    @Override
    public Map<Key<?>, Binding<?>> getAllBindings() {
        return getRealInjector().getAllBindings();
    }

    @Override
    public <T> Binding<T> getBinding(Key<T> tKey) {
        return getRealInjector().getBinding(tKey);
    }

    @Override
    public <T> Binding<T> getBinding(Class<T> aClass) {
        return getRealInjector().getBinding(aClass);
    }

    @Override
    public <T> Binding<T> getExistingBinding(Key<T> tKey) {
        return getRealInjector().getExistingBinding(tKey);
    }

    @Override
    public <T> List<Binding<T>> findBindingsByType(TypeLiteral<T> typeLiteral) {
        return getRealInjector().findBindingsByType(typeLiteral);
    }

    @Override
    public <T> Provider<T> getProvider(Key<T> tKey) {
        return getRealInjector().getProvider(tKey);
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> aClass) {
        return getRealInjector().getProvider(aClass);
    }

    @Override
    public <T> T getInstance(Key<T> tKey) {
        return getRealInjector().getInstance(tKey);
    }

    @Override
    public <T> T getInstance(Class<T> aClass) {
        return getRealInjector().getInstance(aClass);
    }

    @Override
    public Injector getParent() {
        return getRealInjector().getParent();
    }

    @Override
    public Injector createChildInjector(Iterable<? extends Module> iterable) {
        return getRealInjector().createChildInjector(iterable);
    }

    @Override
    public Injector createChildInjector(Module... modules) {
        return getRealInjector().createChildInjector(modules);
    }

    @Override
    public Map<Class<? extends Annotation>, Scope> getScopeBindings() {
        return getRealInjector().getScopeBindings();
    }

    @Override
    public Set<TypeConverterBinding> getTypeConverterBindings() {
        return getRealInjector().getTypeConverterBindings();
    }
}
