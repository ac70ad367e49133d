package com.google.android.gms.internal.fido;

interface CachedFlag {
    Object getCachedValue();

    int getVersion();

    FlagSnapshot getConfig();

    void setCachedValue(Object value);

    void setVersion(int version);

    void setConfig(FlagSnapshot config);
}
