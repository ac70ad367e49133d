package com.google.android.gms.internal.fido;

/** Tells whether a change of the named config concerns the listener. */
public interface ConfigChangeListener {
    boolean onConfigChanged(String configName);
}
