/*
 * Builder that fills a StoredFlags: addFlag appends to its flag list, and zza through zzd each set
 * one of four untyped fields. Every write first calls makeMutable.
 */
package com.google.android.gms.internal.fido;

/** Builder of the stored flags. */
final class StoredFlagsBuilder extends GeneratedBuilder {
    StoredFlagsBuilder() {
        super(new StoredFlags());
    }

    final void addFlag(StoredFlag flag) {
        makeMutable();
        StoredFlags flags = (StoredFlags) instance;
        // A list that is not mutable is replaced by a mutable copy before the add, so appending
        // never writes into it.
        if (!flags.flags.isMutable()) {
            flags.flags = GeneratedMessage.mutableCopy(flags.flags);
        }
        flags.flags.add(flag);
    }

    final void zza(Object value) {
        makeMutable();
        ((StoredFlags) instance).zza = value;
    }

    final void zzb(Object value) {
        makeMutable();
        ((StoredFlags) instance).zzb = value;
    }

    final void zzc(Object value) {
        makeMutable();
        ((StoredFlags) instance).zzc = value;
    }

    final void zzd(Object value) {
        makeMutable();
        ((StoredFlags) instance).zzd = value;
    }
}
