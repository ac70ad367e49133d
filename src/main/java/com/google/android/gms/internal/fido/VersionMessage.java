/*
 * Message with two int fields, version and revision, both zero by default; dynamicMethod returns a
 * fresh instance for code 4 and null for any other code.
 */
package com.google.android.gms.internal.fido;

/** Config version and revision. */
final class VersionMessage extends GeneratedMessage {
    int version;
    int revision;

    static VersionMessageBuilder newBuilder() {
        return new VersionMessageBuilder();
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        return method == 4 ? new VersionMessage() : null;
    }
}
