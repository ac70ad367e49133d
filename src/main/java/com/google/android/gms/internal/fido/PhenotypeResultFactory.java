package com.google.android.gms.internal.fido;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;

/** Reaches the Phenotype config provider of Play services; fails where it is not installed. */
final class PhenotypeResultFactory {
    static Result create(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try (ContentProviderClient client = resolver.acquireContentProviderClient(PhenotypeRequest.AUTHORITY)) {
            return new Result(client == null ? null : new PhenotypeReader(resolver));
        }
    }
}
