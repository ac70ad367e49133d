/*
 * Declares one handle method that receives a configuration name string.
 */
package com.google.android.gms.internal.fido;

public interface ConfigChangeHandler {
   void handle(String configName);
}
