package com.google.android.gms.internal.fido;

import android.content.Context;

import java.io.File;

/** Base directory of the phenotype files. */
final class PhenotypeFiles {
    static File baseDirectory(Context context) {
        return context.getFilesDir();
    }
}
