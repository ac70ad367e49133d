/*
 * Holds one config's flags, read lazily from a serialized StoredFlags file whose path
 * SharedFlagFilePath derives from the storage name. readValue loads the file on first use and then
 * searches the cached list. clear drops the cache so the next read loads the file again, and it
 * bumps both the process-wide counter and this storage's snapshot. The synchronized methods lock
 * the instance, so a load and a clear cannot interleave.
 */
package com.google.android.gms.internal.fido;

import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/** Flags of one config, loaded from its shared .pb file; clear() makes readers load them again. */
final class FlagStorage {
    // Count of storage resets in the process.
    static volatile int storageVersion;
    private final RequestContext requestContext;
    private final String name;
    private final FlagSnapshot snapshot = new FlagSnapshot();
    private StoredFlags flags;

    FlagStorage(RequestContext requestContext, FlagConfig flagConfig, String key, byte[] unused) {
        this.requestContext = requestContext;
        this.name = flagConfig.resolveName(requestContext.getContext());
    }

    final String getName() {
        return name;
    }

    final FlagSnapshot getSnapshot() {
        return snapshot;
    }

    final synchronized boolean isReady() {
        return flags != null;
    }

    final synchronized void clear() {
        flags = null;
        storageVersion++;
        snapshot.advance();
    }

    final void onError(Throwable error) {
        Log.w("FilePhenotypeFlags", "Failed to read the flags of " + name, error);
    }

    final synchronized Object readValue(String flagName, boolean unused) {
        if (flags == null) {
            flags = load();
        }
        // The search is linear, and the first match wins when names repeat; an absent name gives
        // null.
        for (Object flag : flags.flags) {
            if (((StoredFlag) flag).name.equals(flagName)) {
                return ((StoredFlag) flag).value;
            }
        }
        return null;
    }

    private StoredFlags load() {
        String path = (String) new SharedFlagFilePath(false, requestContext, name, name).get();
        try {
            return (StoredFlags) GeneratedMessage.parseFrom(Files.readAllBytes(Paths.get(path)));
        } catch (NoSuchFileException e) {
            // No flags stored yet.
        } catch (IOException | ClassCastException e) {
            onError(e);
        }
        // A missing or unreadable file yields empty flags, which readValue caches, so every name
        // reads as null until clear is called.
        return (StoredFlags) StoredFlags.newBuilder().build();
    }
}
