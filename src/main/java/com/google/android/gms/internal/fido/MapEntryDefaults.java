package com.google.android.gms.internal.fido;

/** Key and value types and defaults of a map field's entries, for the message info. */
final class MapEntryDefaults {
    static Object[] create(FieldType keyType, String keyDefault, FieldType valueType, GeneratedMessage valueDefault) {
        return new Object[]{keyType, keyDefault, valueType, valueDefault};
    }
}
