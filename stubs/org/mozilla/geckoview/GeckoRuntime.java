package org.mozilla.geckoview;

import android.content.Context;

/** Stand-in for GeckoView's GeckoRuntime (GeckoView is not served here): holds the extensions; there is no engine process to start or stop. */
public class GeckoRuntime {
    private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(final Context context) {
        webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(final Context context) {
        return new GeckoRuntime(context.getApplicationContext());
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public void shutdown() {
    }
}
