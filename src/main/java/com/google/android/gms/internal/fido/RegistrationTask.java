package com.google.android.gms.internal.fido;

final class RegistrationTask implements Task2 {
    RegistrationTask(ValueSink valueSink, byte[] unused) {
    }
}
