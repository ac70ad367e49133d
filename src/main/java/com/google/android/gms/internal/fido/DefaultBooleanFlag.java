/*
 * Boolean flag with a fixed default, which resolveFlag falls back to when neither the Phenotype
 * read nor local storage gives a value.
 */
package com.google.android.gms.internal.fido;

final class DefaultBooleanFlag extends BooleanFlagBase {
    private final boolean defaultValue;

    DefaultBooleanFlag(String packageName, String flagName, FlagSource flagSource, boolean defaultValue) {
        super("com.google.android.gms.fido", flagName, flagSource);
        this.defaultValue = defaultValue;
    }

    @Override
    public final Object getDefaultValue() {
        return Boolean.valueOf(this.defaultValue);
    }
}
