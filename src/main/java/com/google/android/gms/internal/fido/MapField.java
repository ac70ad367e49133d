/*
 * LinkedHashMap that keeps insertion order and refuses put unless it was created mutable. The
 * shared empty map is immutable, so entries go into a mutableCopy.
 */
package com.google.android.gms.internal.fido;

import java.util.LinkedHashMap;

/** Map field of a message; the shared empty map takes no entries. */
final class MapField extends LinkedHashMap<Object, Object> {
    private static final MapField EMPTY = new MapField(false);
    private final boolean mutable;

    private MapField(boolean mutable) {
        this.mutable = mutable;
    }

    static MapField emptyMap() {
        return EMPTY;
    }

    final boolean isMutable() {
        return mutable;
    }

    final MapField mutableCopy() {
        MapField copy = new MapField(true);
        copy.putAll(this);
        return copy;
    }

    @Override
    public Object put(Object key, Object value) {
        // Example: emptyMap().put(k, v) throws, while emptyMap().mutableCopy().put(k, v) stores
        // the entry.
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
        return super.put(key, value);
    }
}
