/*
 * Config listener that StorageRegistry registers when file-backed storage is enabled.
 */
package com.google.android.gms.internal.fido;

final class SnapshotListener implements ConfigListener {
    SnapshotListener(StorageRegistry storageRegistry) {
    }
}
