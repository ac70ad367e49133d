package com.google.android.gms.internal.fido;

/** Key of a listener in zzgt; zza() is its bit index. */
public final class zzzq {
    private final int zza;

    public zzzq(int bit) {
        this.zza = bit;
    }

    final int zza() {
        return zza;
    }
}
