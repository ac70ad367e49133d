package com.google.android.gms.internal.fido;

/** Default config-change callback: does nothing. */
final class NoOpCallback {
    static final ConfigChangeCallback INSTANCE = () -> {
    };
}
