package com.google.android.gms.internal.fido;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

/** Logs a failed listener registration once it completes. */
final class zzgn implements Runnable {
    private final zzyv zza;

    zzgn(zzyv result) {
        this.zza = result;
    }

    @Override
    public void run() {
        try {
            zza.join();
        } catch (CompletionException | CancellationException e) {
            Log.w("Phenotype", "Config listener registration failed", e);
        }
    }
}
