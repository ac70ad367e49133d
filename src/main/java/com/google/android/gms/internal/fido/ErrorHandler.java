/*
 * Function that forwards a Throwable argument to its FlagStorage's onError method and always
 * returns null.
 */
package com.google.android.gms.internal.fido;

import java.util.function.Function;

final class ErrorHandler implements Function {
    private final FlagStorage storage;

    ErrorHandler(FlagStorage flagStorage) {
        this.storage = flagStorage;
    }

    @Override
    public final Object apply(Object error) {
        this.storage.onError((Throwable) error);
        return null;
    }
}
