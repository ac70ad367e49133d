/*
 * Builder for FlagMap. putValue rejects null keys and values, makes the message mutable, then
 * writes into its map, replacing any existing entry for that key.
 */
package com.google.android.gms.internal.fido;

import java.util.Map;
import java.util.Objects;

public final class FlagMapBuilder extends GeneratedBuilder implements MessageOrBuilder {
    public final FlagMapBuilder putValue(String key, FlagList flagList) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(flagList);
        makeMutable();
        Map map = ((FlagMap) this.instance).getMap();
        map.put(key, flagList);
        return this;
    }

    FlagMapBuilder(byte[] unused) {
        super(FlagMap.DEFAULT_INSTANCE);
    }
}
