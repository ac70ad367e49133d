package com.google.android.gms.internal.fido;

/**
 * Holds a version, a revision and an enabled flag.
 */
final class zzhh {
  private final int zzb;

  private final int zzc;

  private final boolean zza;

  /**
   * The enabled flag is not copied into the zzda.
   */
  final zzda zzb() {
    zzcz config = zzda.zza();
    config.zza(zzb);
    config.zzb(zzc);
    return (zzda) config.build();
  }

  zzhh(int version, int revision, boolean enabled) {
    this.zzb = version;
    this.zzc = revision;
    this.zza = enabled;
  }

  /**
   * Uses 2 as the version.
   */
  zzhh(int revision, boolean enabled) {
    this.zzb = 2;
    this.zzc = revision;
    this.zza = enabled;
  }

  final boolean zza() {
    return zza;
  }


  final int zzc() {
    return zzc;
  }


  final int zzd() {
    return zzb;
  }
}
