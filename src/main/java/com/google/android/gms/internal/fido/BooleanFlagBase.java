/*
 * Boolean specialisation of a versioned flag. Text read from Phenotype is parsed with
 * Boolean.parseBoolean, stored values are cast to Boolean, and the resolved value is kept in a
 * volatile primitive field for later reads.
 */
package com.google.android.gms.internal.fido;

import java.io.IOException;

class BooleanFlagBase extends VersionedFlag {
    private volatile boolean cachedValue;

    BooleanFlagBase(String packageName, String flagName, FlagSource flagSource) {
        super("com.google.android.gms.fido", flagName, flagSource);
    }

    @Override
    public final Object getCachedValue() {
        return Boolean.valueOf(this.cachedValue);
    }

    @Override
    protected final Object parseValue(String value) throws IOException {
        // Any text other than a case-insensitive "true" yields false, so this parse never throws.
        return Boolean.valueOf(Boolean.parseBoolean(value));
    }

    @Override
    protected final Object castValue(Object value) throws IOException {
        return (Boolean) value;
    }

    @Override
    public final void setCachedValue(Object value) {
        this.cachedValue = ((Boolean) value).booleanValue();
    }
}
