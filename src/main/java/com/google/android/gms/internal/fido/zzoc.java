package com.google.android.gms.internal.fido;

/** Function from one value to another. */
interface zzoc {
    Object zza(Object input);
}
