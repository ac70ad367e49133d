/*
 * Public entry point that creates boolean flags bound to one flag source under the fido package
 * name, each flag with its own default.
 */
package com.google.android.gms.internal.fido;

public final class FlagFactory {
    private final String packageName;
    private final FlagSource store;

    public FlagFactory(String packageName, FlagSource flagSource) {
        this.store = flagSource;
        this.packageName = "com.google.android.gms.fido";
    }

    public final Flag createFlag(String flagName, boolean defaultValue) {
        return new DefaultBooleanFlag(this.packageName, flagName, this.store, defaultValue);
    }
}
