/*
 * Checks the snapshot store and the list and map message types. The store test reads private
 * fields through reflection to inspect the per-name arrays of keyed values. The builder test shows
 * that built messages are detached from their builders and that map lookups fall back to a given
 * default.
 */
package com.google.android.gms.internal.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void snapshotStoreKeepsValuesPerNameSortedByKey() throws Exception {
        // The task count is taken as a baseline, so the later check measures only what this store
        // adds.
        int tasks = TaskRegistry.getInstance().tasks.size();
        PhenotypeSnapshotStore store = new PhenotypeSnapshotStore();
        FlagList a = (FlagList) new FlagListBuilder(null).addValue("a").build();
        FlagList b = (FlagList) new FlagListBuilder(null).addValue("b").build();
        store.accept(a, Set.of("n"), "k2");
        store.accept(b, Set.of("n"), "k1");
        store.accept(a, Set.of("n"), "k1");
        store.accept(a, Set.of("n"), "k1");
        // Construction plus four accepts add exactly one task to the registry.
        assertEquals(tasks + 1, TaskRegistry.getInstance().tasks.size());
        Map<?, ?> byName = (Map<?, ?>) field(store, "entriesByName");
        // Each name maps to an AtomicReference that holds an array of KeyedValues.
        KeyedValues[] entries = (KeyedValues[]) ((AtomicReference<?>) byName.get("n")).get();
        // k1 was first accepted after k2 yet comes first, so the array is kept sorted by key.
        assertEquals("k1", entries[0].getKey());
        assertEquals("k2", entries[1].getKey());
        // k1 received b once and a twice but holds two values, so a repeated value for a key is
        // not stored again.
        assertEquals(2, ((byte[][]) field(entries[0], "values")).length);
    }

    @Test
    public void flagListAndMapAreBuiltAndRead() {
        FlagListBuilder builder = new FlagListBuilder(null).addValue("a").setValue("v");
        FlagList list = (FlagList) builder.build();
        // Adding to the builder after build leaves the built list at one value.
        builder.addValue("b");
        assertEquals(List.of("a"), list.getValuesList());
        assertEquals(List.of("a", "b"), builder.getValues());
        FlagMap map = (FlagMap) new FlagMapBuilder(null).putValue("k", list).build();
        assertSame(list, map.getValue("k", null));
        // A missing key returns the default the caller passes.
        assertSame(FlagList.getDefaultInstance(), map.getValue("x", FlagList.getDefaultInstance()));
        assertNull(FlagMap.getDefaultInstance().getValue("k", null));
        // The default instance's value list cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> FlagList.getDefaultInstance().getValuesList().add("x"));
    }
}
