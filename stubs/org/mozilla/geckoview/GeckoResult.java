package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for GeckoView's GeckoResult (GeckoView is not served here): an outcome that is already a
 * value or an error. As with the engine, consumers get it later, on the main thread.
 */
public class GeckoResult<T> {
    private final T value;
    private final Throwable error;

    private GeckoResult(final T value, final Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> GeckoResult<T> fromValue(final T value) {
        return new GeckoResult<>(value, null);
    }

    static <T> GeckoResult<T> fromException(final Throwable error) {
        return new GeckoResult<>(null, error);
    }

    public void accept(final Consumer<T> onValue, final Consumer<Throwable> onException) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                onValue.accept(value);
            } else {
                onException.accept(error);
            }
        });
    }

    public interface Consumer<T> {
        void accept(T t);
    }
}
