/*
 * Collects serialized messages under a key and indexes each key by the names it is reported for.
 * accept stores the bytes in valuesByKey. It then keeps, for each name, either one KeyedValues or
 * an array of them sorted by key, and updates these without locks. The first call with a non-empty
 * name set also registers a RegistrationTask.
 */
package com.google.android.gms.internal.fido;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class PhenotypeSnapshotStore implements ValueSink {
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final ConcurrentMap entriesByName;
    private final ConcurrentMap valuesByKey;

    @Override
    public final void accept(ProtoMessage protoMessage, Set names, String key) {
        // getAndSet lets only the first such call register, even when threads race.
        if (!names.isEmpty() && !this.initialized.getAndSet(true)) {
            TaskRegistry.getInstance().register(new RegistrationTask(this, null));
        }
        byte[] bytes = protoMessage.getBytes();
        // The existing array is kept when its contents equal the new bytes; otherwise the new
        // bytes are stored.
        this.valuesByKey.compute(key, new SameBytesFunction(bytes));
        for (String name : (Set<String>) names) {
            // A new name gets a reference to a single entry. For an existing name, the loop below
            // updates its entries.
            AtomicReference atomicReference = (AtomicReference) this.entriesByName.putIfAbsent(name, new AtomicReference<>(new KeyedValues(key, bytes, null)));
            if (atomicReference != null) {
                // Lock-free update keeping the entries sorted by key.
                Object current;
                KeyedValues[] updated;
                do {
                    current = atomicReference.get();
                    if (current instanceof KeyedValues) {
                        KeyedValues existing = (KeyedValues) current;
                        // Same key: the bytes join that entry's value set in place, so the
                        // reference needs no change.
                        if (key.equals(existing.getKey())) {
                            existing.addValue(bytes, false);
                            break;
                        }
                        KeyedValues added = new KeyedValues(key, bytes, null);
                        // Two entries are ordered by key. For example, existing "b" plus new "a"
                        // gives [a, b].
                        if (key.compareTo(existing.getKey()) < 0) {
                            updated = new KeyedValues[]{added, existing};
                        } else {
                            updated = new KeyedValues[]{existing, added};
                        }
                    } else {
                        KeyedValues[] entries = (KeyedValues[]) current;
                        int binarySearch = Arrays.binarySearch(entries, key);
                        if (binarySearch >= 0) {
                            entries[binarySearch].addValue(bytes, false);
                            break;
                        }
                        // A miss returns -(insertion point) - 1, so its complement is the
                        // insertion index. For example, keys [a, c] and key b give -2, so insertAt
                        // is 1 and the result is [a, b, c].
                        int insertAt = ~binarySearch;
                        int length = entries.length;
                        int newLength = length + 1;
                        int tailLength = length - insertAt;
                        if (tailLength == 0) {
                            updated = Arrays.copyOf(entries, newLength);
                        } else {
                            updated = new KeyedValues[newLength];
                            System.arraycopy(entries, 0, updated, 0, insertAt);
                            System.arraycopy(entries, insertAt, updated, insertAt + 1, tailLength);
                        }
                        updated[insertAt] = new KeyedValues(key, bytes, null);
                    }
                } while (!atomicReference.compareAndSet(current, updated));
            }
        }
    }

    public PhenotypeSnapshotStore() {
        this.valuesByKey = new ConcurrentHashMap<>();
        this.entriesByName = new ConcurrentHashMap<>();
    }
}
