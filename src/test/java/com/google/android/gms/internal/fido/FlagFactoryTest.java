/*
 * Checks how flags from FlagFactory choose their value: a value from the content provider comes
 * first, then the value written to the shared flag file, then the default. Flags cache what they
 * read. A ConfigRegistry notice for the empty name makes them read again when file storage is on
 * in the ConfigOptions given to RequestContext.init, and not when it is off. Helpers set up the
 * context, write a snapshot through FlagConverter and StoreFlagsTask, and make a flag under the
 * package name "any".
 */
package com.google.android.gms.internal.fido;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.synoza.appdialog.QueryOnlyProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagFactoryTest {
    private static RequestContext init(boolean fileStorage) {
        // Every test reinitialises the context, so its file storage choice applies to the flags it
        // creates afterwards.
        RequestContext.init(RuntimeEnvironment.getApplication(), new ConfigOptions(Map.of(StorageType.FILE, fileStorage)));
        return RequestContext.current();
    }

    /** Writes flags to the shared file of the storage (its name is the empty key). */
    private static void store(RequestContext rc, ApiFlag... flag) {
        StoredFlags flags = (StoredFlags) FlagConverter.INSTANCE.apply(new ApiSnapshot(List.of(flag), null, null, null, null));
        // call() runs the write on this thread, so the file is in place when the helper returns.
        new StoreFlagsTask(new FlagFileWriter(new SharedFlagFilePath(false, rc, "", "")), flags).call();
    }

    private static Flag flag(String name, boolean defaultValue) {
        return new FlagFactory("any", new FlagSource()).createFlag(name, defaultValue);
    }

    @Test
    public void flagReadsStoredValueThenDefaultAndCachesUntilVersionRises() {
        RequestContext rc = init(true);
        Flag flag = flag("f", true);
        assertEquals(true, flag.get());
        store(rc, new ApiFlag("f", 2, false));
        // The first read was cached, so a value stored after it is not seen yet.
        assertEquals(true, flag.get());
        // Notifying the empty name, which is the storage's key, makes the flag read again and pick
        // up the stored false.
        ConfigRegistry.getInstance().notifyChanged("");
        assertEquals(false, flag.get());
    }

    @Test
    public void storedValueOfWrongTypeGivesDefault() {
        // Type 1 holds a long, which does not suit a boolean flag, so the read falls back to the
        // default true.
        store(init(true), new ApiFlag("f", 1, 5L));
        assertEquals(true, flag("f", true).get());
    }

    @Test
    public void withoutFileStorageNoticesDoNotReset() {
        RequestContext rc = init(false);
        Flag flag = flag("f", true);
        assertEquals(true, flag.get());
        store(rc, new ApiFlag("f", 2, false));
        ConfigRegistry.getInstance().notifyChanged("");
        // With file storage off, the notice has no effect and the flag keeps its first value.
        assertEquals(true, flag.get());
    }

    @Test
    public void phenotypeProviderValueWinsOverStoredValue() {
        // Registers Provider under the authority that the flag lookup queries.
        Robolectric.setupContentProvider(Provider.class, PhenotypeRequest.AUTHORITY);
        store(init(true), new ApiFlag("f", 2, true), new ApiFlag("g", 2, true));
        // The provider answers f=false, which beats the stored true.
        assertEquals(false, flag("f", true).get());
        // The lookup worked but has no g: the stored value is passed over for the default.
        assertEquals(false, flag("g", false).get());
    }

    /** Play services' Phenotype provider, holding f=false for the package. */
    public static class Provider extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{"name", "value"});
            // Only a query whose last path segment is this package gets a row; any other query
            // gets an empty cursor with the two columns.
            if (uri.getLastPathSegment().equals("com.google.android.gms.fido")) {
                rows.addRow(new Object[]{"f", "false"});
            }
            return rows;
        }
    }
}
