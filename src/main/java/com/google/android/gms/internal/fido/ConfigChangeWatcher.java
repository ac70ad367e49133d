package com.google.android.gms.internal.fido;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Registers listeners per key bit and lazily creates one shared registration future that all callers receive.
 */
public final class ConfigChangeWatcher {
   private final Context zza;
   private final CopyOnWriteArrayList zzf = new CopyOnWriteArrayList();
   private final Object zzg = new Object();
   private volatile int zze = 0;
   private volatile ListenableCompletableFuture zzh = null;
   private final Supplier zzb;
   private final Supplier zzc;
   private final Supplier zzd;

   public ConfigChangeWatcher(Context context, Supplier executorProvider, Supplier callbackProvider, Supplier clientProvider) {
      this.zza = context;
      this.zzb = executorProvider;
      this.zzc = callbackProvider;
      this.zzd = clientProvider;
   }

   /**
    * Without a callback and with required false, returns a done future without registering the
    * listener.
    */
   public final ListenableCompletableFuture register(ListenerKey key, boolean required, ConfigChangeListener listener) {
      ConfigChangeCallback callback = (ConfigChangeCallback)this.zzc.get();
      if(callback == null && !required) {
         return ListenableFutures.immediateVoidFuture();
      }

      // Each key bit registers its listener only once.
      int bit = 1 << key.zza();
      if((this.zze & bit) == 0) {
         CopyOnWriteArrayList listeners = this.zzf;
         synchronized(listeners) {
            // Rechecked under the lock so two racing callers cannot both add a listener for the
            // same bit.
            int mask = this.zze;
            if((mask & bit) == 0) {
               listeners.add(listener);
               this.zze = mask | bit;
            }
         }
      }

      ListenableCompletableFuture result = this.zzh;
      // Double-checked creation: zzh is volatile, so the unlocked read sees a fully set result.
      if(result == null) {
         synchronized(this.zzg) {
            result = this.zzh;
            if(result == null) {
               // The first caller decides the callback; later calls reuse the existing result and
               // their callback is dropped.
               if(callback == null) {
                  callback = NoOpCallback.INSTANCE;
               }

               Context context = this.zza;
               // When the user is locked, the watcher is registered only after the DirectBoot task
               // completes.
               if(DirectBoot.isUserLocked(context)) {
                  Executor executor = (Executor)this.zzb.get();
                  final ConfigChangeCallback watcherCallback = callback;
                  result = ListenableFutures.transformAsync(DirectBoot.runWhenUnlocked(context, Executors.callable(NoOpRunnable.INSTANCE, null), executor),
                        unused -> ((ConfigRegistry)this.zzd.get()).addListener(new ConfigChangeDispatcher(this, watcherCallback)),
                        (Executor)this.zzb.get());
                  this.zzh = result;
               } else {
                  result = ((ConfigRegistry)this.zzd.get()).addListener(new ConfigChangeDispatcher(this, callback));
                  this.zzh = result;
               }

               // Attaches a RegistrationFailureLogger listener to the shared result, once, on the executor.
               result.addListener(new RegistrationFailureLogger(result), (Executor)this.zzb.get());
            }
         }
      }

      return result;
   }

   final CopyOnWriteArrayList zzc() {
      return this.zzf;
   }
}
