package com.google.android.gms.internal.fido;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A future that runs listeners when it completes; the futures it derives are of this type too. */
public class ListenableCompletableFuture<V> extends CompletableFuture<V> {
    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        return new ListenableCompletableFuture<>();
    }

    /** Runs the listener on the executor once this completes. */
    final void addListener(Runnable listener, Executor executor) {
        whenCompleteAsync((value, error) -> listener.run(), executor);
    }
}
