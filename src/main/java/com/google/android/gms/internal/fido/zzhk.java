package com.google.android.gms.internal.fido;

/** Builder of the stored flags. */
final class zzhk extends GeneratedBuilder {
    zzhk() {
        super(new zzhl());
    }

    final void zze(zzhn flag) {
        makeMutable();
        zzhl flags = (zzhl) instance;
        if (!flags.flags.isMutable()) {
            flags.flags = GeneratedMessage.mutableCopy(flags.flags);
        }
        flags.flags.add(flag);
    }

    final void zza(Object value) {
        makeMutable();
        ((zzhl) instance).zza = value;
    }

    final void zzb(Object value) {
        makeMutable();
        ((zzhl) instance).zzb = value;
    }

    final void zzc(Object value) {
        makeMutable();
        ((zzhl) instance).zzc = value;
    }

    final void zzd(Object value) {
        makeMutable();
        ((zzhl) instance).zzd = value;
    }
}
