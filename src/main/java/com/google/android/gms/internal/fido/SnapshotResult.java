/*
 * Empty package-private class that declares no fields or methods.
 */
package com.google.android.gms.internal.fido;

final class SnapshotResult {
}
