package com.google.android.gms.internal.fido;

import android.content.ContentResolver;
import android.database.Cursor;

/** Reads a flag from the (name, value) rows that the Phenotype provider gives for a package. */
final class PhenotypeReader {
    private final ContentResolver resolver;

    PhenotypeReader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    final String readString(PhenotypeRequest request, String selection, String[] selectionArgs, String flagName) {
        try (Cursor rows = resolver.query(request.uri, null, selection, selectionArgs, null)) {
            while (rows != null && rows.moveToNext()) {
                if (flagName.equals(rows.getString(0))) {
                    return rows.getString(1);
                }
            }
        }
        return null;
    }
}
