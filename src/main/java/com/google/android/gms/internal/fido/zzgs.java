package com.google.android.gms.internal.fido;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener for zzgb events that runs the zzhb callback once per event when any registered zzgr
 * listener accepts it.
 */
final class zzgs implements zzgb {
   final zzgt zza;
   private final zzhb zzb;

   zzgs(zzgt cache, zzhb callback) {
      Objects.requireNonNull(cache);
      this.zza = cache;
      this.zzb = callback;
   }

   @Override
   public final void zza(zzga event) {
      boolean notified = false;

      // The callback fires at most once, however many listeners match.
      for(zzgr listener : (CopyOnWriteArrayList<zzgr>)this.zza.zzc()) {
         // Every listener still sees the event; only the callback is limited to one call.
         if(listener.zza(event.zza()) && !notified) {
            this.zzb.zza();
            notified = true;
         }
      }

   }

   /**
    * Errors are ignored here.
    */
   @Override
   public final void zzb(Throwable error) {
   }
}
