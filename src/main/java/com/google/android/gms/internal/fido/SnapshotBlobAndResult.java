/*
 * Value pair of a nullable SnapshotBlob and a SnapshotResult, with equality, hashing and text form
 * defined over both. equals, hashCode and toString use the result without a null check, so the
 * result must not be null.
 */
package com.google.android.gms.internal.fido;

final class SnapshotBlobAndResult extends SnapshotPair {
    private final SnapshotBlob snapshotBlob;
    private final SnapshotResult snapshotResult;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality accepts any SnapshotPair. It compares the blob null-safely and the result with
        // equals.
        if (obj instanceof SnapshotPair) {
            SnapshotPair other = (SnapshotPair) obj;
            SnapshotBlob blob = this.snapshotBlob;
            if ((blob == null ? other.getSnapshotBlob() == null : blob.equals(other.getSnapshotBlob())) && this.snapshotResult.equals(other.getSnapshotResult())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        SnapshotBlob blob = this.snapshotBlob;
        // The hash is ((blobHash ^ 1000003) * 1000003) ^ resultHash, with a null blob counted as
        // 0, which agrees with equals over both fields.
        return ((blob == null ? 0 : blob.hashCode()) ^ 1000003) * 1000003 ^ this.snapshotResult.hashCode();
    }

    @Override
    public final String toString() {
        SnapshotResult result = this.snapshotResult;
        SnapshotBlob blob = this.snapshotBlob;
        String valueOf = String.valueOf(blob);
        String resultString = result.toString();
        return "SnapshotBlobAndResult{snapshotBlob=" + valueOf + ", snapshotResult=" + resultString + "}";
    }

    SnapshotBlobAndResult(SnapshotBlob snapshotBlob, SnapshotResult snapshotResult) {
        this.snapshotBlob = snapshotBlob;
        this.snapshotResult = snapshotResult;
    }

    @Override
    final SnapshotBlob getSnapshotBlob() {
        return this.snapshotBlob;
    }

    @Override
    final SnapshotResult getSnapshotResult() {
        return this.snapshotResult;
    }
}
