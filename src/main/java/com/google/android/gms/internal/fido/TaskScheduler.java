package com.google.android.gms.internal.fido;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Takes the future of a background task and logs the task's failure once it has run. */
final class TaskScheduler {
    private static final ExecutorService waiter = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TaskScheduler");
        thread.setDaemon(true);
        return thread;
    });

    static void schedule(Future future) {
        waiter.execute(() -> {
            try {
                future.get();
            } catch (ExecutionException e) {
                Log.e("TaskScheduler", "Background task failed", e.getCause());
            } catch (InterruptedException | CancellationException e) {
                // Not run: nothing to report.
            }
        });
    }
}
