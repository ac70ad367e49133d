package org.mozilla.geckoview;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Stand-in for GeckoView's WebExtensionController (GeckoView is not served here): installs extensions bundled in the app's assets. */
public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    private final Context context;

    WebExtensionController(final Context context) {
        this.context = context;
    }

    /** Reads uri's manifest.json from the assets; fails unless it is there and names extension id. */
    public GeckoResult<WebExtension> ensureBuiltIn(final String uri, final String id) {
        try (InputStream in = context.getAssets().open(uri.substring(ASSETS.length()) + "manifest.json")) {
            String manifestId = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("browser_specific_settings").getJSONObject("gecko").getString("id");
            if (!manifestId.equals(id)) {
                return GeckoResult.fromException(new IOException("Extension at " + uri + " has id " + manifestId));
            }
            return GeckoResult.fromValue(new WebExtension());
        } catch (IOException | JSONException e) {
            return GeckoResult.fromException(e);
        }
    }
}
