/*
 * Per-flag cache contract: the resolved value, the snapshot it came from, and the snapshot version
 * that value matches.
 */
package com.google.android.gms.internal.fido;

interface CachedFlag {
    Object getCachedValue();

    int getVersion();

    FlagSnapshot getSnapshot();

    void setCachedValue(Object value);

    void setVersion(int version);

    void setSnapshot(FlagSnapshot snapshot);
}
