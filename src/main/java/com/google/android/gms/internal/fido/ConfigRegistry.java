/*
 * A process-wide singleton that fans out a config-name change. notifyChanged first calls every
 * handler added through the static register, then wraps the name in one ConfigChangeEvent shared
 * by every listener added through addListener. Both lists are copy-on-write, so a notifyChanged
 * loop walks a fixed snapshot even while registrations continue.
 */
package com.google.android.gms.internal.fido;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers notices that the config of a name changed: to storage consumers and to listeners. */
public final class ConfigRegistry {
    private static final ConfigRegistry INSTANCE = new ConfigRegistry();
    private final List<ConfigChangeHandler> consumers = new CopyOnWriteArrayList<>();
    private final List<ConfigEventListener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Only a non-null handler is stored; the context and listener arguments are not read, and a
     * handler added twice is called twice.
     */
    static void register(Context context, ConfigChangeHandler onChange, ConfigListener listener) {
        if (onChange != null) {
            INSTANCE.consumers.add(onChange);
        }
    }

    final ListenableCompletableFuture addListener(ConfigEventListener listener) {
        listeners.add(listener);
        return ListenableFutures.immediateVoidFuture();
    }

    public void notifyChanged(String name) {
        for (ConfigChangeHandler consumer : consumers) {
            consumer.handle(name);
        }
        ConfigChangeEvent event = new ConfigChangeEvent(name);
        for (ConfigEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
