/*
 * Singleton token passed to StorageHandle.reset to request clearing a storage.
 */
package com.google.android.gms.internal.fido;

final class ClearMarker {
    static final ClearMarker INSTANCE = new ClearMarker();

    private ClearMarker() {
    }
}
