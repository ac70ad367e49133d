/*
 * Looks up per-storage-type switches in a map and falls back to the caller's default for types the
 * map lacks.
 */
package com.google.android.gms.internal.fido;

import java.util.Map;

/** Options that switch storage features on or off. */
public final class ConfigOptions {
    private final Map<StorageType, Boolean> options;

    public ConfigOptions(Map<StorageType, Boolean> options) {
        this.options = options;
    }

    /**
     * Example: with an empty map, isEnabled(true, type) returns true and isEnabled(false, type)
     * returns false.
     */
    final boolean isEnabled(boolean defaultValue, StorageType type) {
        return options.getOrDefault(type, defaultValue);
    }
}
