/*
 * Mapping function for computeIfAbsent. It builds a FlagStorage for the request context and
 * config, wraps it in a StorageHandle, and sets createdFlag[0] so the caller can tell that a new
 * storage was made.
 */
package com.google.android.gms.internal.fido;

import java.util.function.Function;

final class StorageFactory implements Function {
    private final RequestContext context;
    private final FlagConfig flagConfig;
    private final boolean[] createdFlag;

    @Override
    public final Object apply(Object key) {
        String name = (String) key;
        FlagStorage flagStorage = new FlagStorage(this.context, this.flagConfig, "", null);
        StorageHandle storageHandle = new StorageHandle(flagStorage, null);
        // This runs only when the map actually calls the function, which means the name was
        // absent.
        this.createdFlag[0] = true;
        return storageHandle;
    }

    StorageFactory(RequestContext requestContext, FlagConfig flagConfig, String key, boolean[] createdFlag) {
        this.context = requestContext;
        this.flagConfig = flagConfig;
        this.createdFlag = createdFlag;
    }
}
