/*
 * Protocol buffer message that maps string keys to FlagList messages. getValue returns the stored
 * list or the caller's fallback. FlagMapBuilder writes through getMap, which first replaces the
 * shared empty map with a mutable copy.
 */
package com.google.android.gms.internal.fido;

import java.util.Map;
import java.util.Objects;

public final class FlagMap extends GeneratedMessage implements MessageOrBuilder {
    static final FlagMap DEFAULT_INSTANCE;
    private MapField values_ = MapField.emptyMap();

    static {
        FlagMap flagMap = new FlagMap();
        DEFAULT_INSTANCE = flagMap;
        GeneratedMessage.registerDefaultInstance(FlagMap.class, flagMap);
    }

    private FlagMap() {
    }

    public static FlagMap getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final FlagList getValue(String key, FlagList defaultValue) {
        Objects.requireNonNull(key);
        // A missing key yields the caller's default rather than null, unless that default is null
        // itself.
        FlagList flagList = (FlagList) this.values_.get(key);
        if (flagList != null) {
            return flagList;
        }
        return defaultValue;
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        switch (method - 1) {
            case 2:
                // Map entries are described with string keys and FlagList message values,
                // defaulting to an empty key and the FlagList default instance.
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", MapEntryDefaults.create(FieldType.STRING, "", FieldType.MESSAGE, FlagList.getDefaultInstance())});
            case 3:
                return new FlagMap();
            case 4:
                return new FlagMapBuilder(null);
            default:
                return null;
        }
    }

    final Map getMap() {
        if (!this.values_.isMutable()) {
            // Only the first write copies; after that the same mutable map is returned.
            this.values_ = this.values_.mutableCopy();
        }
        return this.values_;
    }
}
