package com.google.android.gms.internal.fido;

/** Config-change event: the name of the config that changed. */
final class ConfigChangeEvent {
    private final String configName;

    ConfigChangeEvent(String name) {
        this.configName = name;
    }

    final String getConfigName() {
        return configName;
    }
}
