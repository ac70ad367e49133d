/*
 * Remapping function for ConcurrentMap.compute. It keeps the current array when its contents equal
 * the expected bytes, and otherwise returns the expected bytes, including when there is no current
 * mapping.
 */
package com.google.android.gms.internal.fido;

import java.util.Arrays;
import java.util.function.BiFunction;

final class SameBytesFunction implements BiFunction {
    private final byte[] expected;

    @Override
    public final Object apply(Object key, Object current) {
        byte[] currentBytes = (byte[]) current;
        byte[] expectedBytes = this.expected;
        if (Arrays.equals(currentBytes, expectedBytes)) {
            return currentBytes;
        }
        return expectedBytes;
    }

    SameBytesFunction(byte[] expected) {
        this.expected = expected;
    }
}
