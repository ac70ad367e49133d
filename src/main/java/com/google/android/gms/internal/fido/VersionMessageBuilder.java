package com.google.android.gms.internal.fido;

/** Builder of a config version and revision. */
final class VersionMessageBuilder extends GeneratedBuilder {
    VersionMessageBuilder() {
        super(new VersionMessage());
    }

    final void zza(int version) {
        makeMutable();
        ((VersionMessage) instance).version = version;
    }

    final void zzb(int revision) {
        makeMutable();
        ((VersionMessage) instance).revision = revision;
    }
}
