package com.google.android.gms.internal.fido;

/**
 * Provides a zzdz and a zzhh configuration.
 */
abstract class zzhd {
  abstract zzdz zza();

  abstract zzhh zzb();
}
