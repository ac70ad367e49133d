package com.google.android.gms.internal.fido;

import java.util.concurrent.Callable;

/**
 * Callable that passes the flags to the owner's zzf and returns null.
 */
final class zzhe implements Callable {
   private final zzhl zzb;
   private final zzhj zza;

   zzhe(zzhj owner, zzhl flags) {
      this.zza = owner;
      this.zzb = flags;
   }

   @Override
   public final Object call() {
      this.zza.zzf(this.zzb);
      return null;
   }
}
