/*
 * Configuration for a flag storage: a name provider function, an enabled switch and an options
 * object. resolveName computes the storage name from a Context on the first call and caches it for
 * later calls.
 */
package com.google.android.gms.internal.fido;

import android.content.Context;

import java.util.function.Function;

final class FlagConfig {
    private final boolean enabled;
    private volatile String cachedName = null;
    private final ConfigOptions options;
    private final Function provider;

    final String resolveName(Context context) {
        String str = this.cachedName;
        if (str != null) {
            return str;
        }
        // Threads that race here may each call the provider, and the volatile write keeps
        // whichever result lands last. The cached name is therefore only consistent if the
        // provider returns the same name for a given context.
        return this.cachedName = (String) this.provider.apply(context);
    }

    FlagConfig(Function mapper, boolean firstOption, boolean secondOption, boolean enabled, boolean fourthOption, ConfigOptions configOptions) {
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
