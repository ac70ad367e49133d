package com.google.android.gms.internal.fido;

final class ErrorHandler implements Mapper {
    private final FlagStorage storage;

    ErrorHandler(FlagStorage flagStorage) {
        this.storage = flagStorage;
    }

    @Override
    public final Object map(Object error) {
        this.storage.onError((Throwable) error);
        return null;
    }
}
