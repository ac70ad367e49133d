package com.google.android.gms.internal.fido;

import java.util.concurrent.atomic.AtomicInteger;

/** Version of a storage's values; it rises each time the storage is cleared. */
final class FlagSnapshot {
    private final AtomicInteger version = new AtomicInteger();

    final int getVersion() {
        return version.get();
    }

    final void advance() {
        version.incrementAndGet();
    }
}
