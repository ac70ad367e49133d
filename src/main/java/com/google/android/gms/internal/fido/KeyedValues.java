/*
 * Holds a string key and a grow-only set of distinct byte arrays, updated without locks. The value
 * slot holds either one byte[] or a byte[][]. Byte arrays are compared by content.
 */
package com.google.android.gms.internal.fido;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

final class KeyedValues implements Comparable {
    private static final AtomicReferenceFieldUpdater VALUE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(KeyedValues.class, Object.class, "values");
    private final String key;
    private volatile Object values;

    // Compared against a plain key so that arrays of entries can be binary-searched by key.
    @Override
    public final int compareTo(Object obj) {
        return this.key.compareTo((String) obj);
    }

    final void addValue(byte[] value, boolean flag) {
        byte[][] updated;
        while (true) {
            // Each pass builds a fresh array instead of editing the current one, so readers never
            // see a half-filled array. For example, value A plus B becomes {A, B}, and adding C
            // then makes {A, B, C}.
            Object current = this.values;
            int i = 0;
            if (current instanceof byte[]) {
                byte[] single = (byte[]) current;
                // A content-equal value is already present, so nothing changes.
                if (Arrays.equals(value, single)) {
                    return;
                }
                updated = new byte[2][];
                updated[0] = single;
                updated[1] = value;
            } else {
                byte[][] existing = (byte[][]) current;
                while (i < existing.length) {
                    if (Arrays.equals(value, existing[i])) {
                        return;
                    }
                    i++;
                }
                updated = new byte[(existing.length + 1)][];
                System.arraycopy(existing, 0, updated, 0, existing.length);
                updated[existing.length] = value;
            }
            // If another thread replaced the values in the meantime, the compare-and-set fails and
            // the loop rebuilds from the new state.
            if (VALUE_UPDATER.compareAndSet(this, current, updated)) {
                return;
            }
        }
    }

    KeyedValues(String key, byte[] value, byte[] unused) {
        this.key = key;
        this.values = value;
    }

    final String getKey() {
        return this.key;
    }
}
