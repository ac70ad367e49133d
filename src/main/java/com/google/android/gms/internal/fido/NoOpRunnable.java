package com.google.android.gms.internal.fido;

/** Task that does nothing, for waiting on a condition alone. */
final class NoOpRunnable {
    static final Runnable INSTANCE = () -> {
    };
}
