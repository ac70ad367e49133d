/*
 * Declares an empty interface with no methods at all.
 */
package com.google.android.gms.internal.fido;

public interface ConfigListener {
}
