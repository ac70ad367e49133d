/*
 * Declares a single no-argument onChange hook for change callbacks.
 */
package com.google.android.gms.internal.fido;

public interface ConfigChangeCallback {

	void onChange();
}
