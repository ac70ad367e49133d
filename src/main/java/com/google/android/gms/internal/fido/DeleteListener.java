/*
 * Config listener that StorageRegistry registers when file-backed storage is not enabled.
 */
package com.google.android.gms.internal.fido;

final class DeleteListener implements ConfigListener {
    DeleteListener(StorageRegistry storageRegistry) {
    }
}
