/*
 * Builds the content URI for one package's Phenotype rows, encoding the package name so that
 * characters such as slashes stay inside a single path segment.
 */
package com.google.android.gms.internal.fido;

import android.net.Uri;

/** The Phenotype provider's rows of one config package. */
final class PhenotypeRequest {
    static final String AUTHORITY = "com.google.android.gms.phenotype";
    final Uri uri;

    private PhenotypeRequest(Uri uri) {
        this.uri = uri;
    }

    static PhenotypeRequest forPackage(String packageName) {
        return new PhenotypeRequest(Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(packageName)));
    }
}
