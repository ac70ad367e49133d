package com.google.android.gms.internal.fido;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener for config-change events that runs the callback once per event when any registered
 * listener accepts it.
 */
final class ConfigChangeDispatcher implements ConfigEventListener {
   final ConfigChangeWatcher watcher;
   private final ConfigChangeCallback callback;

   ConfigChangeDispatcher(ConfigChangeWatcher cache, ConfigChangeCallback callback) {
      Objects.requireNonNull(cache);
      this.watcher = cache;
      this.callback = callback;
   }

   @Override
   public final void onEvent(ConfigChangeEvent event) {
      boolean notified = false;

      // The callback fires at most once, however many listeners match.
      for(ConfigChangeListener listener : (CopyOnWriteArrayList<ConfigChangeListener>)this.watcher.getListeners()) {
         // Every listener still sees the event; only the callback is limited to one call.
         if(listener.onConfigChanged(event.getConfigName()) && !notified) {
            this.callback.onChange();
            notified = true;
         }
      }

   }

   /**
    * Errors are ignored here.
    */
   @Override
   public final void onError(Throwable error) {
   }
}
