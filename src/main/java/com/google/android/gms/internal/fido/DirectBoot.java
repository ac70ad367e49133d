/*
 * Checks whether the device user is still locked, and defers a task until the ACTION_USER_UNLOCKED
 * broadcast arrives. runWhenUnlocked returns an incomplete future at once; the receiver later
 * completes it with the task's result on the given executor.
 */
package com.google.android.gms.internal.fido;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/** Direct boot: whether the user is still locked, and work run once the user unlocks. */
final class DirectBoot {
    static boolean isUserLocked(Context context) {
        return !context.getSystemService(UserManager.class).isUserUnlocked();
    }

    static ListenableCompletableFuture runWhenUnlocked(Context context, Callable task, Executor executor) {
        ListenableCompletableFuture result = new ListenableCompletableFuture<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                // The receiver unregisters itself before doing any work, so later unlock
                // broadcasts do not run the task again.
                context.unregisterReceiver(this);
                result.completeAsync(() -> {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        // Wrapping the checked exception makes the future complete exceptionally,
                        // with the task's exception as the cause.
                        throw new CompletionException(e);
                    }
                }, executor);
            }
        }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        return result;
    }
}
