/*
 * Abstract pairing that exposes one SnapshotBlob and one SnapshotResult through getters.
 */
package com.google.android.gms.internal.fido;

abstract class SnapshotPair {
    abstract SnapshotBlob getSnapshotBlob();

    abstract SnapshotResult getSnapshotResult();
}
