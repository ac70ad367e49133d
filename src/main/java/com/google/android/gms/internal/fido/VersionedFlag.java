/*
 * Keeps the CachedFlag state on the flag itself and resolves values through resolveFlag, passing
 * itself as the cache. The version starts at -1, meaning unresolved. It is volatile so the
 * unlocked check in resolveFlag sees versions written under the lock.
 */
package com.google.android.gms.internal.fido;

abstract class VersionedFlag extends PhenotypeFlag implements CachedFlag {
    private FlagSnapshot snapshot;
    private volatile int version = -1;

    @Override
    protected final Object loadFromContext(RequestContext requestContext) {
        return resolveFlag(this, requestContext, "");
    }

    VersionedFlag(String packageName, String flagName, FlagSource flagSource) {
        super("com.google.android.gms.fido", flagName, flagSource);
    }

    @Override
    public final int getVersion() {
        return this.version;
    }

    @Override
    public final FlagSnapshot getSnapshot() {
        return this.snapshot;
    }

    @Override
    public final void setVersion(int version) {
        this.version = version;
    }

    @Override
    public final void setSnapshot(FlagSnapshot snapshot) {
        this.snapshot = snapshot;
    }
}
