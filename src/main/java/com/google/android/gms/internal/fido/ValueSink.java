/*
 * Receiver of a serialized message reported under a key for a set of names.
 */
package com.google.android.gms.internal.fido;

import java.util.Set;

public interface ValueSink {
    void accept(ProtoMessage protoMessage, Set names, String key);
}
