/*
 * Copy-on-write builder: build returns the instance it edits. makeMutable then swaps in a
 * deserialized copy, so later edits leave the returned message unchanged.
 */
package com.google.android.gms.internal.fido;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Builds a message in place; after build() the next change goes to a copy. */
public abstract class GeneratedBuilder {
    protected GeneratedMessage instance;
    private boolean built;

    protected GeneratedBuilder(GeneratedMessage defaultInstance) {
        // Method 4 asks for a new empty instance, so edits never touch the default.
        this.instance = (GeneratedMessage) defaultInstance.dynamicMethod(4, null, null);
    }

    protected final void makeMutable() {
        if (built) {
            try {
                instance = GeneratedMessage.parseFrom(instance.getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            built = false;
        }
    }

    public final GeneratedMessage build() {
        built = true;
        return instance;
    }
}
