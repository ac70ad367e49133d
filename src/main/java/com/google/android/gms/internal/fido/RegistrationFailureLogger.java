/*
 * Runnable that waits on the given future and logs a warning under the "Phenotype" tag when join
 * ends in a CompletionException or CancellationException; normal completion logs nothing.
 */
package com.google.android.gms.internal.fido;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

/** Logs a failed listener registration once it completes. */
final class RegistrationFailureLogger implements Runnable {
    private final ListenableCompletableFuture result;

    RegistrationFailureLogger(ListenableCompletableFuture result) {
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // Blocks the running thread until the future is done; any other exception propagates
            // out of run.
            result.join();
        } catch (CompletionException | CancellationException e) {
            Log.w("Phenotype", "Config listener registration failed", e);
        }
    }
}
