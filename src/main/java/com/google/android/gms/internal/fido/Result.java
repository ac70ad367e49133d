package com.google.android.gms.internal.fido;

/** Outcome of reaching a service: its value on success, null on failure. */
final class Result {
    private final Object value;

    Result(Object value) {
        this.value = value;
    }

    final boolean isSuccess() {
        return value != null;
    }

    final Object getValue() {
        return value;
    }
}
