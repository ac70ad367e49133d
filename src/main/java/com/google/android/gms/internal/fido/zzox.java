package com.google.android.gms.internal.fido;

/** Supplier of a value. */
public interface zzox {
    Object zzZ();
}
