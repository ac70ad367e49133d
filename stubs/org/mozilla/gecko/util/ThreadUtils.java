package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for GeckoView's ThreadUtils (GeckoView is not served here): runs code on the main thread. */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Runs now when called on the main thread, else posts to the main looper. */
    public static void runOnUiThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
