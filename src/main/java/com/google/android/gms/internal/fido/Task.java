/*
 * Public interface with no methods, used as TaskRegistry's element type.
 */
package com.google.android.gms.internal.fido;

public interface Task {
}
