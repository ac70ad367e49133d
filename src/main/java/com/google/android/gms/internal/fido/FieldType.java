/*
 * Kinds of map key and value that MapEntryDefaults records: string or message.
 */
package com.google.android.gms.internal.fido;

enum FieldType {
    STRING,
    MESSAGE
}
