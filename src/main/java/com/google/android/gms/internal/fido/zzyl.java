package com.google.android.gms.internal.fido;

import java.util.concurrent.Executor;
import java.util.function.Function;

/** Futures. */
final class zzyl {
    /** An already completed future. */
    static zzyv zzb() {
        zzyv done = new zzyv<>();
        done.complete(null);
        return done;
    }

    /** The future that fn gives for the value of in, with fn run on the executor. */
    static zzyv zzi(zzyv in, Function fn, Executor executor) {
        return (zzyv) in.thenComposeAsync(fn, executor);
    }
}
