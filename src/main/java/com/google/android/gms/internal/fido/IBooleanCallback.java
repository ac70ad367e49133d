/*
 * Callback that receives either a boolean outcome or an error status, each with nullable
 * ApiMetadata, as BooleanCallbackStub decodes them.
 */
package com.google.android.gms.internal.fido;

import android.os.RemoteException;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;

/** IBooleanCallback: a boolean result, or an error status. */
public interface IBooleanCallback {
    void onResult(boolean value, ApiMetadata metadata) throws RemoteException;

    void onError(Status status, ApiMetadata metadata) throws RemoteException;
}
