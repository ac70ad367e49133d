package com.google.android.gms.internal.fido;

/** The stored flags of a config, with the four fields of its snapshot. */
final class StoredFlags extends GeneratedMessage {
    ProtoList flags = emptyProtoList();
    Object zza;
    Object zzb;
    Object zzc;
    Object zzd;

    static StoredFlagsBuilder newBuilder() {
        return new StoredFlagsBuilder();
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        return method == 4 ? new StoredFlags() : null;
    }
}
