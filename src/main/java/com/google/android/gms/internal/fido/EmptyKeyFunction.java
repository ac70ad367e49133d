/*
 * Singleton function that casts its input to a Context and reads FlagStorage.storageVersion, and
 * always returns an empty string as the storage name.
 */
package com.google.android.gms.internal.fido;

import android.content.Context;

import java.util.function.Function;

final class EmptyKeyFunction implements Function {
    static final EmptyKeyFunction INSTANCE = new EmptyKeyFunction();

    private EmptyKeyFunction() {
    }

    @Override
    public final Object apply(Object input) {
        Context context = (Context) input;
        int version = FlagStorage.storageVersion;
        return "";
    }
}
