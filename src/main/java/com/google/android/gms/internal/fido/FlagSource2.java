package com.google.android.gms.internal.fido;

abstract class FlagSource2 {
    abstract SnapshotBlob getSpec();

    abstract FlagConfig2 getConfig();
}
