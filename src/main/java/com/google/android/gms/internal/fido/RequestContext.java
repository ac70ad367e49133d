package com.google.android.gms.internal.fido;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** What flag reads run with: the app context, the option flags and a background executor. */
public final class RequestContext {
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static volatile RequestContext current;
    private final Context context;
    private final ConfigOptions flags;

    private RequestContext(Context context, ConfigOptions flags) {
        this.context = context;
        this.flags = flags;
    }

    /** Sets the context that flags are read with; call it before the first read. */
    public static void init(Context context, ConfigOptions flags) {
        current = new RequestContext(context.getApplicationContext(), flags);
    }

    static RequestContext current() {
        return current;
    }

    static void checkInitialized() {
        if (current == null) {
            throw new IllegalStateException("RequestContext.init was not called");
        }
    }

    final Context getContext() {
        return context;
    }

    final ConfigOptions getFlags() {
        return flags;
    }

    final ScheduledExecutorService getExecutor() {
        return executor;
    }
}
