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
   private final Context context;
   private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
   private final Object lock = new Object();
   private volatile int registeredBits = 0;
   private volatile ListenableCompletableFuture registration = null;
   private final Supplier executorProvider;
   private final Supplier callbackProvider;
   private final Supplier registryProvider;

   public ConfigChangeWatcher(Context context, Supplier executorProvider, Supplier callbackProvider, Supplier registryProvider) {
      this.context = context;
      this.executorProvider = executorProvider;
      this.callbackProvider = callbackProvider;
      this.registryProvider = registryProvider;
   }

   /**
    * Without a callback and with required false, returns a done future without registering the
    * listener.
    */
   public final ListenableCompletableFuture register(ListenerKey key, boolean required, ConfigChangeListener listener) {
      ConfigChangeCallback callback = (ConfigChangeCallback)this.callbackProvider.get();
      if(callback == null && !required) {
         return ListenableFutures.immediateVoidFuture();
      }

      // Each key bit registers its listener only once.
      int bit = 1 << key.getBit();
      if((this.registeredBits & bit) == 0) {
         synchronized(this.listeners) {
            // Rechecked under the lock so two racing callers cannot both add a listener for the
            // same bit.
            int mask = this.registeredBits;
            if((mask & bit) == 0) {
               this.listeners.add(listener);
               this.registeredBits = mask | bit;
            }
         }
      }

      ListenableCompletableFuture result = this.registration;
      // Double-checked creation: registration is volatile, so the unlocked read sees a fully set result.
      if(result == null) {
         synchronized(this.lock) {
            result = this.registration;
            if(result == null) {
               // The first caller decides the callback; later calls reuse the existing result and
               // their callback is dropped.
               if(callback == null) {
                  callback = NoOpCallback.INSTANCE;
               }

               // When the user is locked, the watcher is registered only after the DirectBoot task
               // completes.
               if(DirectBoot.isUserLocked(this.context)) {
                  Executor executor = (Executor)this.executorProvider.get();
                  final ConfigChangeCallback watcherCallback = callback;
                  result = ListenableFutures.transformAsync(DirectBoot.runWhenUnlocked(this.context, Executors.callable(NoOpRunnable.INSTANCE, null), executor),
                        unused -> ((ConfigRegistry)this.registryProvider.get()).addListener(new ConfigChangeDispatcher(this, watcherCallback)),
                        (Executor)this.executorProvider.get());
                  this.registration = result;
               } else {
                  result = ((ConfigRegistry)this.registryProvider.get()).addListener(new ConfigChangeDispatcher(this, callback));
                  this.registration = result;
               }

               // Attaches a RegistrationFailureLogger listener to the shared result, once, on the executor.
               result.addListener(new RegistrationFailureLogger(result), (Executor)this.executorProvider.get());
            }
         }
      }

      return result;
   }

   final CopyOnWriteArrayList getListeners() {
      return this.listeners;
   }
}
