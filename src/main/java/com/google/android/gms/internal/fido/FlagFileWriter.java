package com.google.android.gms.internal.fido;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Supplier;

/**
 * Writes stored flags to the file that its path supplier gives (see SharedFlagFilePath), where FlagStorage
 * reads them.
 */
final class FlagFileWriter {
    private final Supplier path;

    FlagFileWriter(Supplier path) {
        this.path = path;
    }

    final void write(StoredFlags flags) {
        File file = new File((String) path.get());
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), flags.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
