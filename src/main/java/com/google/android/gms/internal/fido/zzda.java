package com.google.android.gms.internal.fido;

/** Config version and revision. */
final class zzda extends GeneratedMessage {
    int version;
    int revision;

    static zzcz zza() {
        return new zzcz();
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        return method == 4 ? new zzda() : null;
    }
}
