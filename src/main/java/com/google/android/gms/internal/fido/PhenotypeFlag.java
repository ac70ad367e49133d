/*
 * Base class for flags that resolve lazily against a snapshot version. get passes the current
 * RequestContext to the subclass's loadFromContext, and VersionedFlag implements that with
 * resolveFlag. resolveFlag checks the cached version twice, once before and once under the flag's
 * lock. It reloads when no version is recorded yet or when the snapshot has moved ahead. A reload
 * reads the flag from Phenotype and from local storage, then chooses the Phenotype value, or the
 * stored value only when Phenotype was unavailable, or else the default.
 */
package com.google.android.gms.internal.fido;

import android.util.Log;

import java.io.IOException;

abstract class PhenotypeFlag implements Flag {
    private final String flagName;
    private final FlagSource store;

    protected abstract Object loadFromContext(RequestContext requestContext);

    protected Object getDefaultValue() {
        return null;
    }

    protected abstract Object parseValue(String value) throws IOException;

    protected abstract Object castValue(Object value) throws IOException;

    protected final Object resolveFlag(CachedFlag cachedFlag, RequestContext requestContext, String key) {
        FlagStorage flagStorage;
        int version = cachedFlag.getVersion();
        // Unlocked fast path: -1 means the flag was never resolved. Otherwise it reloads only when
        // the snapshot version is newer. For example, cached 3 with snapshot 4 reloads, while 4
        // with 4 returns the cache.
        if (version == -1 || version < cachedFlag.getSnapshot().getVersion()) {
            synchronized (cachedFlag) {
                // The version is read again under the lock because another thread may have
                // finished a reload while this one waited.
                int lockedVersion = cachedFlag.getVersion();
                RequestContext checkedContext = null;
                if (lockedVersion == -1) {
                    RequestContext.checkInitialized();
                    if (requestContext == null) {
                        throw null;
                    }
                    // The first resolution opens storage to get a snapshot, and keeps that storage
                    // so it is not opened a second time below.
                    flagStorage = this.store.open(requestContext, "");
                    cachedFlag.setSnapshot(flagStorage.getSnapshot());
                } else {
                    flagStorage = null;
                }
                int snapshotVersion = cachedFlag.getSnapshot().getVersion();
                if (lockedVersion >= snapshotVersion) {
                    return cachedFlag.getCachedValue();
                }
                RequestContext.checkInitialized();
                if (requestContext != null) {
                    checkedContext = requestContext;
                }
                if (checkedContext == null) {
                    throw null;
                }
                Result result = PhenotypeResultFactory.create(checkedContext.getContext());
                Object phenotypeValue = null;
                if (result.isSuccess()) {
                    // A null string means Phenotype has no value for the flag. A parse failure is
                    // logged and also leaves the value null.
                    String readString = ((PhenotypeReader) result.getValue()).readString(PhenotypeRequest.forPackage("com.google.android.gms.fido"), null, null, this.flagName);
                    if (readString == null) {
                        phenotypeValue = null;
                    } else {
                        try {
                            phenotypeValue = parseValue(readString);
                        } catch (IOException | IllegalArgumentException e) {
                            Log.e("FilePhenotypeFlags", "Invalid Phenotype flag value for flag ".concat(this.flagName), e);
                        }
                    }
                }
                if (flagStorage == null) {
                    flagStorage = this.store.open(checkedContext, "");
                }
                String name = flagStorage.getName();
                String packageName = checkedContext.getContext().getPackageName();
                // Usage logging is scheduled on the context's executor, except for the two listed
                // app packages and for storages whose name starts with the measurement prefix.
                if (!packageName.equals("com.android.vending") && !packageName.equals("com.google.android.wearable.app.cn") && !name.startsWith("com.google.android.gms.measurement#")) {
                    TaskScheduler.schedule(checkedContext.getExecutor().submit(new PhenotypeLogTask(checkedContext, name)));
                }
                Object storedValue = null;
                // A cast failure or IO error is logged and leaves storedValue null.
                Object rawValue = flagStorage.readValue(this.flagName, false);
                if (rawValue != null) {
                    try {
                        storedValue = castValue(rawValue);
                    } catch (ClassCastException | IOException e) {
                        Log.e("FilePhenotypeFlags", "Invalid Phenotype flag value for flag ".concat(this.flagName), e);
                    }
                }
                // The stored value is used only when the Phenotype lookup was unavailable.
                if (!result.isSuccess()) {
                    phenotypeValue = storedValue;
                }
                // When neither source gives a value, the subclass default applies; the base class
                // default is null.
                if (phenotypeValue == null) {
                    phenotypeValue = getDefaultValue();
                }
                // Only a non-null result is cached with the snapshot version. A null result leaves
                // the version stale, so the next call tries again.
                if (phenotypeValue != null) {
                    cachedFlag.setCachedValue(phenotypeValue);
                    cachedFlag.setVersion(snapshotVersion);
                }
                return phenotypeValue;
            }
        }
        return cachedFlag.getCachedValue();
    }

    PhenotypeFlag(String packageName, String flagName, FlagSource flagSource) {
        this.flagName = flagName;
        this.store = flagSource;
    }

    @Override
    public final Object get() {
        Object value = loadFromContext(RequestContext.current());
        if (value == null) {
            throw null;
        }
        return value;
    }
}
