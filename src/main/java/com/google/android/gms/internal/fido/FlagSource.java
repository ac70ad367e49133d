package com.google.android.gms.internal.fido;

/** The flag store: opens the storage of its config through its storage registry. */
public final class FlagSource {
    private final StorageRegistry registry = new StorageRegistry(null);
    private final FlagConfig config = new FlagConfig(EmptyKeyFunction.INSTANCE, false, false, true, false, null);

    final FlagStorage open(RequestContext requestContext, String key) {
        return registry.getStorage(requestContext, config, key).getStorage(requestContext, key);
    }
}
