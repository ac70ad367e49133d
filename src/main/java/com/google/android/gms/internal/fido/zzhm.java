package com.google.android.gms.internal.fido;

/** Builder of a stored flag. */
final class zzhm extends GeneratedBuilder {
    zzhm() {
        super(new zzhn());
    }

    final void zza(String name) {
        makeMutable();
        ((zzhn) instance).name = name;
    }

    final void zzb(long value) {
        setValue(value);
    }

    final void zzc(boolean value) {
        setValue(value);
    }

    final void zzd(double value) {
        setValue(value);
    }

    final void zze(String value) {
        setValue(value);
    }

    final void zzf(byte[] value) {
        setValue(value);
    }

    private void setValue(Object value) {
        makeMutable();
        ((zzhn) instance).value = value;
    }
}
