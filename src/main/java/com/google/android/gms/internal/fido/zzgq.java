package com.google.android.gms.internal.fido;

/** Default config-change callback: does nothing. */
final class zzgq {
    static final zzhb zza = () -> {
    };
}
