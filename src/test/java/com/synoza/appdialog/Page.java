package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** For the bridge tests: the main screen, with the test acting as its page on the messaging port. */
public final class Page {

    public final WebViewActivity activity;
    public final WebExtension.Port port;
    /** The scripts posted(..) has collected. */
    public final List<String> seen = new ArrayList<>();
    private final ConnectivityManager network;
    private final NetworkInfo online;

    public Page() {
        this(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class));
    }

    public Page(Intent intent) {
        this(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get());
    }

    /** The page of a main screen started elsewhere (e.g. by the Host). */
    public Page(WebViewActivity activity) {
        this.activity = activity;
        shadowOf(Looper.getMainLooper()).idle();
        port = WebExtension.Port.connected;
        network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        online = network.getActiveNetworkInfo();
    }

    /** Sends {"command": command, "params": params, "callback": "cb"}, as the page does. */
    public void send(String command, String params) throws Exception {
        port.sendFromPage(new JSONObject("{\"command\":\"" + command + "\",\"params\":" + params + ",\"callback\":\"cb\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts posted to the page since the last call. */
    public List<String> scripts() throws Exception {
        List<String> scripts = new ArrayList<>();
        for (JSONObject message; (message = port.posted.poll()) != null; ) {
            scripts.add(message.getString("script"));
        }
        return scripts;
    }

    /** Whether this script has been posted to the page, since seen was last cleared. */
    public boolean posted(String script) {
        for (JSONObject message; (message = port.posted.poll()) != null; ) {
            seen.add(message.optString("script"));
        }
        return seen.contains(script);
    }

    /** The last script posted to the page, left in the queue. */
    public static String lastScript() throws Exception {
        String script = null;
        for (JSONObject message : WebExtension.Port.connected.posted) {
            script = message.getString("script");
        }
        return script;
    }

    /** The page shown now. */
    public String uri() {
        return ((GeckoView) activity.findViewById(R.id.activity_main)).getSession().getUri();
    }

    /** Switches the device's network off or on again. */
    public void online(boolean on) {
        shadowOf(network).setActiveNetworkInfo(on ? online : null);
    }
}
