package com.google.android.gms.internal.fido;

/** Listener of config-change events. */
interface ConfigEventListener {
    void onEvent(ConfigChangeEvent event);

    void onError(Throwable error);
}
