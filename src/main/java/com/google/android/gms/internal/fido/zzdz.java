/*
 * Package-private interface that declares no members.
 */
package com.google.android.gms.internal.fido;

interface zzdz {
}
