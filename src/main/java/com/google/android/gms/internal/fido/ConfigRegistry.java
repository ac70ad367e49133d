package com.google.android.gms.internal.fido;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers notices that the config of a name changed: to storage consumers and to listeners. */
public final class ConfigRegistry {
    private static final ConfigRegistry INSTANCE = new ConfigRegistry();
    private final List<zzgz> consumers = new CopyOnWriteArrayList<>();
    private final List<zzgb> listeners = new CopyOnWriteArrayList<>();

    public static ConfigRegistry getInstance() {
        return INSTANCE;
    }

    static void register(Context context, zzgz onChange, ConfigListener listener) {
        if (onChange != null) {
            INSTANCE.consumers.add(onChange);
        }
    }

    final zzyv addListener(zzgb listener) {
        listeners.add(listener);
        return zzyl.zzb();
    }

    public void notifyChanged(String name) {
        for (zzgz consumer : consumers) {
            consumer.zza(name);
        }
        zzga event = new zzga(name);
        for (zzgb listener : listeners) {
            listener.zza(event);
        }
    }
}
