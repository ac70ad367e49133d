package com.google.android.gms.internal.fido;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A future that runs listeners when it completes; what it derives is a zzyv too. */
public class zzyv<V> extends CompletableFuture<V> {
    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        return new zzyv<>();
    }

    /** Runs the listener on the executor once this completes. */
    final void zzl(Runnable listener, Executor executor) {
        whenCompleteAsync((value, error) -> listener.run(), executor);
    }
}
