package com.google.android.gms.internal.fido;

public interface Flag extends ValueSupplier {
    @Override
    Object get();
}
