/*
 * Builder that fills a VersionMessage; each setter calls makeMutable before writing its one field.
 */
package com.google.android.gms.internal.fido;

/** Builder of a config version and revision. */
final class VersionMessageBuilder extends GeneratedBuilder {
    VersionMessageBuilder() {
        super(new VersionMessage());
    }

    final void setVersion(int version) {
        makeMutable();
        ((VersionMessage) instance).version = version;
    }

    final void setRevision(int revision) {
        makeMutable();
        ((VersionMessage) instance).revision = revision;
    }
}
