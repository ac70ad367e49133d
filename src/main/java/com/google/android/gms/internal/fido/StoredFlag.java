package com.google.android.gms.internal.fido;

/** A stored flag: its name and its typed value. */
final class StoredFlag extends GeneratedMessage {
    String name = "";
    Object value;

    static StoredFlagBuilder newBuilder() {
        return new StoredFlagBuilder();
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        return method == 4 ? new StoredFlag() : null;
    }
}
