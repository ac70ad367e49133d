package com.google.android.gms.internal.fido;

import android.content.Context;

final class FlagConfig {
    private final boolean enabled;
    private volatile String cachedName = null;
    private final ConfigOptions options;
    private final Mapper provider;

    final String resolveName(Context context) {
        String str = this.cachedName;
        if (str != null) {
            return str;
        }
        Mapper mapper = this.provider;
        return this.cachedName = (String) mapper.map(context);
    }

    FlagConfig(Mapper mapper, boolean firstOption, boolean secondOption, boolean enabled, boolean fourthOption, ConfigOptions configOptions) {
        this.provider = mapper;
        this.enabled = enabled;
        this.options = configOptions;
    }

    final boolean getEnabled() {
        return this.enabled;
    }

    final ConfigOptions getOptions() {
        return this.options;
    }
}
