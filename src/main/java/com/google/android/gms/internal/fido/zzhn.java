package com.google.android.gms.internal.fido;

/** A stored flag: its name and its typed value. */
final class zzhn extends GeneratedMessage {
    String name = "";
    Object value;

    static zzhm zzh() {
        return new zzhm();
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        return method == 4 ? new zzhn() : null;
    }
}
