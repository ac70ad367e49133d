package org.mozilla.geckoview;

/** Stand-in for GeckoView's GeckoRuntimeSettings (GeckoView is not served here): the stand-in runs no scripts and has no debugger, so nothing reads these. */
public class GeckoRuntimeSettings {
    public GeckoRuntimeSettings setJavaScriptEnabled(final boolean flag) {
        return this;
    }

    public GeckoRuntimeSettings setRemoteDebuggingEnabled(final boolean enabled) {
        return this;
    }
}
