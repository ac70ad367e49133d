package com.google.android.gms.internal.fido;

import java.util.concurrent.Executor;
import java.util.function.Function;

/** Helpers that create ListenableCompletableFutures. */
final class ListenableFutures {
    /** An already completed future. */
    static ListenableCompletableFuture immediateVoidFuture() {
        ListenableCompletableFuture done = new ListenableCompletableFuture<>();
        done.complete(null);
        return done;
    }

    /** The future that fn gives for the value of in, with fn run on the executor. */
    static ListenableCompletableFuture transformAsync(ListenableCompletableFuture in, Function fn, Executor executor) {
        return (ListenableCompletableFuture) in.thenComposeAsync(fn, executor);
    }
}
