package com.google.android.gms.internal.fido;

/** Builder of a config version and revision. */
final class zzcz extends GeneratedBuilder {
    zzcz() {
        super(new zzda());
    }

    final void zza(int version) {
        makeMutable();
        ((zzda) instance).version = version;
    }

    final void zzb(int revision) {
        makeMutable();
        ((zzda) instance).revision = revision;
    }
}
