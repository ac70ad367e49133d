/*
 * Builder that fills a StoredFlag's name and its single value slot. The five typed setters all go
 * through setValue, which stores the boxed value in one Object field, so each call replaces an
 * earlier value of any type. Every write first calls makeMutable.
 */
package com.google.android.gms.internal.fido;

/** Builder of a stored flag. */
final class StoredFlagBuilder extends GeneratedBuilder {
    StoredFlagBuilder() {
        super(new StoredFlag());
    }

    final void setName(String name) {
        makeMutable();
        ((StoredFlag) instance).name = name;
    }

    final void setLongValue(long value) {
        setValue(value);
    }

    final void setBooleanValue(boolean value) {
        setValue(value);
    }

    final void setDoubleValue(double value) {
        setValue(value);
    }

    final void setStringValue(String value) {
        setValue(value);
    }

    final void setBytesValue(byte[] value) {
        setValue(value);
    }

    private void setValue(Object value) {
        makeMutable();
        ((StoredFlag) instance).value = value;
    }
}
