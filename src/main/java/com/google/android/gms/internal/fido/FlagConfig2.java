package com.google.android.gms.internal.fido;

final class FlagConfig2 {
}
