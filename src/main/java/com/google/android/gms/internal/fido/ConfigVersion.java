/*
 * Holds an immutable version, revision and enabled flag. Only version and revision go into a
 * VersionMessage, built through its builder.
 */
package com.google.android.gms.internal.fido;

final class ConfigVersion {
  private final int version;

  private final int revision;

  private final boolean enabled;

  /**
   * The enabled flag is not copied into the VersionMessage.
   */
  final VersionMessage toMessage() {
    VersionMessageBuilder config = VersionMessage.newBuilder();
    config.setVersion(version);
    config.setRevision(revision);
    return (VersionMessage) config.build();
  }

  ConfigVersion(int version, int revision, boolean enabled) {
    this.version = version;
    this.revision = revision;
    this.enabled = enabled;
  }

  /**
   * Uses 2 as the version.
   */
  ConfigVersion(int revision, boolean enabled) {
    // Since version is fixed at 2 here, toMessage on such an instance always writes version 2.
    this.version = 2;
    this.revision = revision;
    this.enabled = enabled;
  }

  final boolean isEnabled() {
    return enabled;
  }


  final int getRevision() {
    return revision;
  }


  final int getVersion() {
    return version;
  }
}
