package com.google.android.gms.internal.fido;

/**
 * Holds a version, a revision and an enabled flag.
 */
final class ConfigVersion {
  private final int zzb;

  private final int zzc;

  private final boolean zza;

  /**
   * The enabled flag is not copied into the VersionMessage.
   */
  final VersionMessage toMessage() {
    VersionMessageBuilder config = VersionMessage.newBuilder();
    config.zza(zzb);
    config.zzb(zzc);
    return (VersionMessage) config.build();
  }

  ConfigVersion(int version, int revision, boolean enabled) {
    this.zzb = version;
    this.zzc = revision;
    this.zza = enabled;
  }

  /**
   * Uses 2 as the version.
   */
  ConfigVersion(int revision, boolean enabled) {
    this.zzb = 2;
    this.zzc = revision;
    this.zza = enabled;
  }

  final boolean isEnabled() {
    return zza;
  }


  final int getRevision() {
    return zzc;
  }


  final int getVersion() {
    return zzb;
  }
}
