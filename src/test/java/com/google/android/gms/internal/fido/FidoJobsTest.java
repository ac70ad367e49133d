/*
 * Exercises several small fido pieces in isolation: the binder stub for boolean callbacks, the
 * converter from API flag snapshots to stored flags, the shared flag file path, the process
 * importance check, and a task that reschedules itself. Each test builds its input by hand, as a
 * parcel, a snapshot, a shadowed ActivityManager or an executor, and asserts on the direct result.
 */
package com.google.android.gms.internal.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Process;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FidoJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a request parcel the stub accepts: the interface token first, then the given ints,
     * then a rewind so that transact reads from the start.
     */
    private static Parcel call(int... ints) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.fido.fido2.api.IBooleanCallback");
        for (int i : ints) {
            data.writeInt(i);
        }
        // Without the rewind, the stub would start reading after the written data.
        data.setDataPosition(0);
        return data;
    }

    @Test
    public void booleanCallbackDispatchesCodes1And2() throws Exception {
        List<Object> got = new ArrayList<>();
        BooleanCallbackStub callback = new BooleanCallbackStub() {
            @Override
            public void onResult(boolean value, ApiMetadata metadata) {
                got.add(value);
            }

            @Override
            public void onError(Status status, ApiMetadata metadata) {
                got.add(status.getStatusCode());
            }
        };
        // Code 1 reads its first int as the boolean, so 7, being nonzero, arrives as true; the
        // trailing 0 is a second int that the call also consumes.
        assertTrue(callback.transact(1, call(7, 0), Parcel.obtain(), 0));
        Parcel error = Parcel.obtain();
        error.writeInterfaceToken("com.google.android.gms.fido.fido2.api.IBooleanCallback");
        // The 1 comes ahead of the Status, following the usual parcel convention of a nonnull
        // marker before a parcelable.
        error.writeInt(1);
        new Status(8).writeToParcel(error, 0);
        error.writeInt(0);
        error.setDataPosition(0);
        assertTrue(callback.transact(2, error, Parcel.obtain(), 0));
        // The stub does not handle code 3, so transact returns false and neither callback runs.
        assertFalse(callback.transact(3, call(), Parcel.obtain(), 0));
        // The list holds the boolean from code 1 and then status code 8 from code 2, in call
        // order.
        assertEquals(List.of(true, 8), got);
        // Data left unread fails the call; the binder sends the error back in the reply.
        Parcel reply = Parcel.obtain();
        // The extra int 5 is left unread after the two ints the call consumes.
        callback.transact(1, call(0, 0, 5), reply, 0);
        assertThrows(BadParcelableException.class, reply::readException);
    }

    @Test
    public void flagConverterConvertsFlagsOfTypes1To5() {
        byte[] bytes = {1, 2};
        // Type codes 1 to 5 carry a long, a boolean, a double, a string and a byte array, and each
        // value comes through to StoredFlag.value; the array matches only because List.equals
        // compares arrays by identity.
        StoredFlags out = (StoredFlags) FlagConverter.INSTANCE.apply(new ApiSnapshot(List.of(new ApiFlag("l", 1, 7L), new ApiFlag("b", 2, true),
                new ApiFlag("d", 3, 1.5), new ApiFlag("s", 4, "x"), new ApiFlag("y", 5, bytes)), "a", "e", "g", null));
        List<Object> values = new ArrayList<>();
        for (Object flag : out.flags) {
            values.add(((StoredFlag) flag).value);
        }
        assertEquals(List.of(7L, true, 1.5, "x", bytes), values);
        // The snapshot's second, third and fourth arguments land in zza, zzc and zzd, and the null
        // fifth argument leaves zzb null.
        assertEquals(List.of("a", "e", "g"), List.of(out.zza, out.zzc, out.zzd));
        assertNull(out.zzb);
    }

    @Test
    public void flagConverterBranches() {
        // A null snapshot gives stored flags with an empty list instead of failing.
        assertTrue(((StoredFlags) FlagConverter.INSTANCE.apply(null)).flags.isEmpty());
        assertEquals("d", ((StoredFlags) FlagConverter.INSTANCE.apply(new ApiSnapshot(List.of(), null, null, null, "d"))).zzb);
        // Codes 0 and 6, just outside 1 to 5, are rejected, each with a different exception.
        assertThrows(NullPointerException.class, () -> FlagConverter.INSTANCE.apply(new ApiSnapshot(List.of(new ApiFlag("z", 0, null)), null, null, null, null)));
        assertThrows(IllegalStateException.class, () -> FlagConverter.INSTANCE.apply(new ApiSnapshot(List.of(new ApiFlag("z", 6, null)), null, null, null, null)));
    }

    @Test
    public void sharedFlagFilePathBuildsSharedPbPath() {
        // RequestContext.current() needs a prior init, and the path is rooted in the app's files
        // directory.
        RequestContext.init(app, new ConfigOptions(Map.of()));
        // With the first argument true, the path is phenotype/shared/<last argument>.pb under the
        // files directory; the "n" argument does not appear in it.
        assertEquals(app.getFilesDir() + "/phenotype/shared/x.pb", new SharedFlagFilePath(true, RequestContext.current(), "n", "x").get());
    }

    @Test
    public void processReaperCheckAnswersFromMemoryState() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        // 400 is ActivityManager's cached importance and 100 its foreground importance; the check
        // gives true for the first and false for the second.
        info.importance = 400;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
        assertEquals(true, ProcessReaperCheck.INSTANCE.get());
        // The same info object is changed after setProcesses, and the next get reads the new
        // importance.
        info.importance = 100;
        assertEquals(false, ProcessReaperCheck.INSTANCE.get());
    }

    @Test
    public void repeatingTaskRunsAndReschedulesItself() throws Exception {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        CountDownLatch runs = new CountDownLatch(3);
        // The period is one millisecond, and the latch needs three runs, which happen only if each
        // run schedules the next one on the executor.
        executor.execute(new RepeatingTask(new RepeatingTaskOwner() {}, runs::countDown, executor, 1, TimeUnit.MILLISECONDS));
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        // shutdownNow drops the pending rescheduled run, so the worker thread does not outlive the
        // test.
        executor.shutdownNow();
    }

    @Test
    public void repeatingTaskStopsWhenTaskThrows() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        RepeatingTask failing = new RepeatingTask(new RepeatingTaskOwner() {}, () -> {
            throw new IllegalStateException();
        }, executor, 1, TimeUnit.HOURS);
        // Calling run directly lets the task's exception surface, and the empty queue afterwards
        // shows that no next run was scheduled.
        assertThrows(IllegalStateException.class, failing::run);
        assertTrue(executor.getQueue().isEmpty());
        executor.shutdownNow();
    }
}
