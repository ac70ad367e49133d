/*
 * Registry of flag storages keyed by the name each FlagConfig resolves from the context.
 * getStorage creates at most one handle per name through computeIfAbsent. Only when it has just
 * created one does it register a config observer. With file storage enabled, that observer clears
 * the named storage when a change arrives for it.
 */
package com.google.android.gms.internal.fido;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class StorageRegistry {
    private final ConcurrentMap storages = new ConcurrentHashMap<>();

    private StorageRegistry() {
    }

    public final StorageHandle getStorage(RequestContext requestContext, FlagConfig flagConfig, String key) {
        boolean[] created = new boolean[1];
        StorageHandle storageHandle = (StorageHandle) this.storages.computeIfAbsent(flagConfig.resolveName(requestContext.getContext()), new StorageFactory(requestContext, flagConfig, "", created));
        // computeIfAbsent runs the factory only on the call that creates the entry, so the
        // observer is set up once per new name and not on every lookup.
        if (created[0]) {
            setUpObserver(requestContext, flagConfig);
        }
        return storageHandle;
    }

    // Registers for config changes once a storage has been created.
    private final void setUpObserver(RequestContext requestContext, FlagConfig flagConfig) {
        if (requestContext.getFlags().isEnabled(false, StorageType.FILE)) {
            ConfigRegistry.register(requestContext.getContext(), name -> {
                StorageHandle storageHandle = (StorageHandle) this.storages.get(name);
                if (storageHandle != null) {
                    storageHandle.reset(ClearMarker.INSTANCE);
                }
            }, new SnapshotListener(this));
            return;
        }
        ConfigRegistry.register(requestContext.getContext(), null, new DeleteListener(this));
    }

    /**
     * Returns true if any listed storage present in the registry is ready. A null collection, an
     * empty collection or unknown names give false.
     */
    final boolean isAnyEnabled(Collection collection) {
        boolean anyReady = false;
        if (collection != null && !collection.isEmpty()) {
            for (String name : (Collection<String>) collection) {
                StorageHandle storageHandle = (StorageHandle) this.storages.get(name);
                if (storageHandle != null) {
                    anyReady |= storageHandle.isReady();
                }
            }
        }
        return anyReady;
    }

    StorageRegistry(byte[] unused) {
    }
}
