package com.google.android.gms.internal.fido;

/** A flag as the API gives it: a name and a value of type getType() (1 long, 2 boolean, 3 double, 4 String, 5 bytes). */
final class ApiFlag {
    private final String name;
    private final int type;
    private final Object value;

    ApiFlag(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    final String getName() {
        return name;
    }

    final int getType() {
        return type;
    }

    final long getLongValue() {
        return (Long) value;
    }

    final boolean getBooleanValue() {
        return (Boolean) value;
    }

    final double getDoubleValue() {
        return (Double) value;
    }

    final String getStringValue() {
        return (String) value;
    }

    final byte[] getBytesValue() {
        return (byte[]) value;
    }
}
