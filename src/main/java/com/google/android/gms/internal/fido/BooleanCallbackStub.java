/*
 * Decodes incoming binder transactions for a boolean callback. Code 1 carries an int flag and
 * nullable ApiMetadata for onResult. Code 2 carries a nullable Status and nullable ApiMetadata for
 * onError. Each is read in that order.
 */
package com.google.android.gms.internal.fido;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.common.zzb;

/**
 * Binder stub for the IBooleanCallback interface; decodes transactions and passes them to onResult
 * or onError.
 */
public abstract class BooleanCallbackStub extends zzb implements IBooleanCallback {
   public BooleanCallbackStub() {
      super("com.google.android.gms.fido.fido2.api.IBooleanCallback");
   }

   @Override
   protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean value;
      switch(code) {
      case 1:
         value = true;
         // Any nonzero int reads as true, so only 0 gives false.
         if(data.readInt() == 0) {
            value = false;
         }

         ApiMetadata metadata = (ApiMetadata)ParcelHelper.readNullable(data, ApiMetadata.CREATOR);
         ParcelHelper.checkFullyRead(data);
         this.onResult(value, metadata);
         break;
      case 2:
         Status status = (Status)ParcelHelper.readNullable(data, Status.CREATOR);
         ApiMetadata errorMetadata = (ApiMetadata)ParcelHelper.readNullable(data, ApiMetadata.CREATOR);
         ParcelHelper.checkFullyRead(data);
         this.onError(status, errorMetadata);
         break;
      default:
         // Unknown codes return false and write nothing to the reply.
         return false;
      }

      // The no-exception header is written only after a handled code has dispatched without
      // throwing.
      reply.writeNoException();
      return true;
   }
}
