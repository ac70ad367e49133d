package org.mozilla.geckoview;

/** Stand-in for GeckoView's GeckoSessionSettings (GeckoView is not served here): the stand-in runs no scripts and sends no requests, so nothing reads these. */
public class GeckoSessionSettings {
    public void setAllowJavascript(final boolean value) {
    }

    public void setUserAgentOverride(final String value) {
    }
}
