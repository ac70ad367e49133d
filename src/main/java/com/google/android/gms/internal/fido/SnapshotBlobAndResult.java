package com.google.android.gms.internal.fido;

final class SnapshotBlobAndResult extends FlagSource2 {
    private final SnapshotBlob snapshotBlob;
    private final FlagConfig2 snapshotResult;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FlagSource2) {
            FlagSource2 other = (FlagSource2) obj;
            SnapshotBlob blob = this.snapshotBlob;
            if ((blob == null ? other.getSpec() == null : blob.equals(other.getSpec())) && this.snapshotResult.equals(other.getConfig())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        SnapshotBlob blob = this.snapshotBlob;
        return ((blob == null ? 0 : blob.hashCode()) ^ 1000003) * 1000003 ^ this.snapshotResult.hashCode();
    }

    @Override
    public final String toString() {
        FlagConfig2 result = this.snapshotResult;
        SnapshotBlob blob = this.snapshotBlob;
        String valueOf = String.valueOf(blob);
        String resultString = result.toString();
        String str = "SnapshotBlobAndResult{snapshotBlob=" + valueOf + ", snapshotResult=" + resultString + "}";
        return str;
    }

    SnapshotBlobAndResult(SnapshotBlob snapshotBlob, FlagConfig2 snapshotResult) {
        this.snapshotBlob = snapshotBlob;
        this.snapshotResult = snapshotResult;
    }

    @Override
    final SnapshotBlob getSpec() {
        return this.snapshotBlob;
    }

    @Override
    final FlagConfig2 getConfig() {
        return this.snapshotResult;
    }
}
