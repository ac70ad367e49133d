package com.google.android.gms.internal.fido;

/** Config-change event: the name of the config that changed. */
final class zzga {
    private final String zza;

    zzga(String name) {
        this.zza = name;
    }

    final String zza() {
        return zza;
    }
}
