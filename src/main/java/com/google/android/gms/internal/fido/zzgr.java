package com.google.android.gms.internal.fido;

/** Tells whether a change of the named config concerns the listener. */
public interface zzgr {
    boolean zza(String configName);
}
