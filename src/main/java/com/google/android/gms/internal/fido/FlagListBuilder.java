/*
 * Builder for FlagList. Each mutator calls makeMutable before changing the wrapped message and
 * returns the builder for chaining. getValues exposes the list read-only.
 */
package com.google.android.gms.internal.fido;

import java.util.Collections;
import java.util.List;

public final class FlagListBuilder extends GeneratedBuilder implements MessageOrBuilder {
    public final FlagListBuilder addValue(String value) {
        makeMutable();
        ((FlagList) this.instance).addValue(value);
        return this;
    }

    public final List getValues() {
        return Collections.unmodifiableList(((FlagList) this.instance).getValuesList());
    }

    public final FlagListBuilder setValue(String value) {
        makeMutable();
        ((FlagList) this.instance).setValue(value);
        return this;
    }

    /**
     * Starts from the FlagList default instance.
     */
    FlagListBuilder(byte[] unused) {
        super(FlagList.DEFAULT_INSTANCE);
    }
}
