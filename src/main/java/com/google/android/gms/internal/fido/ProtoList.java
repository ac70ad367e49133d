/*
 * ArrayList whose add refuses elements unless it was created mutable. The shared EMPTY list is
 * immutable, and GeneratedMessage.mutableCopy gives an editable copy.
 */
package com.google.android.gms.internal.fido;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** List field of a message; the shared empty list takes no elements. */
final class ProtoList extends ArrayList<Object> {
    static final ProtoList EMPTY = new ProtoList(List.of(), false);
    private final boolean mutable;

    ProtoList(Collection<?> values, boolean mutable) {
        // The elements are copied, so later changes to values do not appear here.
        super(values);
        this.mutable = mutable;
    }

    final boolean isMutable() {
        return mutable;
    }

    @Override
    public boolean add(Object value) {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
        return super.add(value);
    }
}
