package com.google.android.gms.internal.fido;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.common.zzb;

/**
 * Binder stub for the IBooleanCallback interface; decodes transactions and passes them to zzb or
 * zzc.
 */
public abstract class zzh extends zzb implements zzi {
   public zzh() {
      super("com.google.android.gms.fido.fido2.api.IBooleanCallback");
   }

   @Override
   protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean value;
      switch(code) {
      // Code 1: an int boolean, where 0 means false and any other value true, followed by
      // ApiMetadata.
      case 1:
         value = true;
         int ignored = zzc.zza;
         if(data.readInt() == 0) {
            value = false;
         }

         ApiMetadata metadata = (ApiMetadata)zzc.zza(data, ApiMetadata.CREATOR);
         zzc.zzd(data);
         this.zzb(value, metadata);
         break;
      // Code 2: an error Status followed by ApiMetadata.
      case 2:
         Status status = (Status)zzc.zza(data, Status.CREATOR);
         ApiMetadata errorMetadata = (ApiMetadata)zzc.zza(data, ApiMetadata.CREATOR);
         zzc.zzd(data);
         this.zzc(status, errorMetadata);
         break;
      // Unknown codes return false so the caller can handle them.
      default:
         return false;
      }

      reply.writeNoException();
      return true;
   }
}
