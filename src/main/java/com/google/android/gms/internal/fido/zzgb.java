package com.google.android.gms.internal.fido;

/** Listener of config-change events. */
interface zzgb {
    void zza(zzga event);

    void zzb(Throwable error);
}
