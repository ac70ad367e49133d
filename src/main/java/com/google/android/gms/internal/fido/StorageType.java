/*
 * Enum of storage kinds, with FILE as its only constant.
 */
package com.google.android.gms.internal.fido;

public enum StorageType {
    FILE
}
