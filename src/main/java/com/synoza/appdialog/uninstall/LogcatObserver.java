/*
 * Callback interface whose single method receives one log string.
 */
package com.synoza.appdialog.uninstall;

public interface LogcatObserver {

    void handleLog(String log);

}
