/*
 * Wraps one FlagStorage: getStorage returns it whatever the arguments, isReady delegates to it,
 * and reset clears it.
 */
package com.google.android.gms.internal.fido;

final class StorageHandle {
    private final FlagStorage storage;

    public final FlagStorage getStorage(RequestContext requestContext, String key) {
        return this.storage;
    }

    public final boolean isReady() {
        return this.storage.isReady();
    }

    public final void reset(ClearMarker clearMarker) {
        this.storage.clear();
    }

    StorageHandle(FlagStorage flagStorage, byte[] unused) {
        this.storage = flagStorage;
    }
}
