package com.google.android.gms.internal.fido;

/** Builder of a stored flag. */
final class StoredFlagBuilder extends GeneratedBuilder {
    StoredFlagBuilder() {
        super(new StoredFlag());
    }

    final void setName(String name) {
        makeMutable();
        ((StoredFlag) instance).name = name;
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
        ((StoredFlag) instance).value = value;
    }
}
