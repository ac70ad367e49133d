package com.google.android.gms.internal.fido;

import android.util.Log;

/** Logs that a flag of a storage was read, off the reading thread. */
final class PhenotypeLogTask implements Runnable {
    private final RequestContext requestContext;
    private final String storageName;

    PhenotypeLogTask(RequestContext requestContext, String storageName) {
        this.requestContext = requestContext;
        this.storageName = storageName;
    }

    @Override
    public void run() {
        Log.d("FilePhenotypeFlags", requestContext.getContext().getPackageName() + " read flags of storage " + storageName);
    }
}
