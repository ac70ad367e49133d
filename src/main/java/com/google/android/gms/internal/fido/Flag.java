/*
 * Public flag type: a Supplier whose get returns the flag's resolved value.
 */
package com.google.android.gms.internal.fido;

import java.util.function.Supplier;

public interface Flag extends Supplier {
    @Override
    Object get();
}
