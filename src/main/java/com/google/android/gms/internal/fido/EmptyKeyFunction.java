package com.google.android.gms.internal.fido;

import android.content.Context;

final class EmptyKeyFunction implements Mapper {
    static final EmptyKeyFunction INSTANCE = new EmptyKeyFunction();

    private EmptyKeyFunction() {
    }

    @Override
    public final Object map(Object input) {
        Context context = (Context) input;
        int version = FlagStorage.storageVersion;
        return "";
    }
}
