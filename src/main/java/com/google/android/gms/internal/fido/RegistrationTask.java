/*
 * Task created with a value sink; PhenotypeSnapshotStore registers one on its first non-empty
 * accept.
 */
package com.google.android.gms.internal.fido;

final class RegistrationTask implements Task {
    RegistrationTask(ValueSink valueSink, byte[] unused) {
    }
}
