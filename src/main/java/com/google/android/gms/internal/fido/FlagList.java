/*
 * Protocol buffer message holding one string value and a repeated string list, with a registered
 * default instance. Changes go through FlagListBuilder, which makes the message mutable before it
 * calls addValue or setValue. The list starts as the shared empty proto list.
 */
package com.google.android.gms.internal.fido;

import java.util.List;
import java.util.Objects;

public final class FlagList extends GeneratedMessage implements MessageOrBuilder {
    static final FlagList DEFAULT_INSTANCE;
    private int bitField0_;
    private String value_ = "";
    private ProtoList values_ = GeneratedMessage.emptyProtoList();

    static {
        FlagList flagList = new FlagList();
        DEFAULT_INSTANCE = flagList;
        GeneratedMessage.registerDefaultInstance(FlagList.class, flagList);
    }

    private FlagList() {
    }

    final void addValue(String value) {
        Objects.requireNonNull(value);
        ProtoList protoList = this.values_;
        // The shared empty list cannot be changed, so the first add swaps in a mutable copy and
        // later adds reuse that copy.
        if (!protoList.isMutable()) {
            this.values_ = GeneratedMessage.mutableCopy(protoList);
        }
        this.values_.add(value);
    }

    public static FlagList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final List getValuesList() {
        return this.values_;
    }

    final void setValue(String value) {
        Objects.requireNonNull(value);
        // Bit 0 of bitField0_ records that value_ was set explicitly.
        this.bitField0_ |= 1;
        this.value_ = value;
    }

    @Override
    protected final Object dynamicMethod(int method, Object arg, Object extraArg) {
        switch (method - 1) {
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new FlagList();
            case 4:
                return new FlagListBuilder(null);
            default:
                return null;
        }
    }
}
