package com.google.android.gms.internal.fido;

/** Owner of a rescheduling task. */
interface RepeatingTaskOwner {
}
