package com.google.android.gms.internal.fido;

/** Key of a listener in ConfigChangeWatcher; getBit() is its bit index. */
public final class ListenerKey {
    private final int bit;

    public ListenerKey(int bit) {
        this.bit = bit;
    }

    final int getBit() {
        return bit;
    }
}
