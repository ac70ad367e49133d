package com.google.android.gms.internal.fido;

import java.util.List;

/** A config snapshot as the API gives it: its flags and four more fields, the last of them optional. */
final class ApiSnapshot {
    private final List<ApiFlag> flags;
    private final Object zza;
    private final Object zze;
    private final Object zzg;
    private final Object zzd;

    ApiSnapshot(List<ApiFlag> flags, Object zza, Object zze, Object zzg, Object zzd) {
        this.flags = flags;
        this.zza = zza;
        this.zze = zze;
        this.zzg = zzg;
        this.zzd = zzd;
    }

    final List<ApiFlag> getFlags() {
        return flags;
    }

    final Object zza() {
        return zza;
    }

    final Object zze() {
        return zze;
    }

    final Object zzg() {
        return zzg;
    }

    final boolean zzb() {
        return zzd != null;
    }

    final Object zzd() {
        return zzd;
    }
}
