package com.google.android.gms.internal.fido;

/**
 * Provides a zzdz and a ConfigVersion.
 */
abstract class zzhd {
  abstract zzdz zza();

  abstract ConfigVersion getConfigVersion();
}
