package com.synoza.appdialog;

import android.content.Context;

import org.mozilla.geckoview.GeckoRuntime;

/**
 * Holds the process's GeckoRuntime: Gecko allows only one runtime per process.
 */
public class GeckoRuntimeProvider {
    private static GeckoRuntime sRuntime;

    public static synchronized GeckoRuntime get(Context context) {
        if (sRuntime == null) {
            sRuntime = GeckoRuntime.create(context);
        }
        return sRuntime;
    }
}
