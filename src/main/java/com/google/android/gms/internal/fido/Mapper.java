package com.google.android.gms.internal.fido;

interface Mapper {
    Object map(Object input);
}
