/*
 * Drives WebViewActivity through the GeckoView test classes: the session records the URI it loads,
 * and WebExtension.Port.connected carries messages as if sent by the page and collects the scripts
 * the app posts back. setUp writes a minimal index.html so the start page exists, builds the
 * activity, idles the main looper and then takes the session from the activity_main view. The
 * tests check the page bridge's setValue and getValue round trip, and which URIs stay in the view
 * and which are handed to other apps.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The main screen, with the GeckoView stand-in acting as the page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private AppdialogApplication app;
    private GeckoSession session;

    @Before
    public void setUp() throws IOException {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        // The start page must exist before the activity is built, since it is loaded during
        // creation.
        try (FileOutputStream out = new FileOutputStream(new File(app.getOperationFileHelper().getFileFolder(), "index.html"))) {
            out.write("<html></html>".getBytes("UTF-8"));
        }
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        session = ((GeckoView) activity.findViewById(R.id.activity_main)).getSession();
    }

    private void load(String uri) {
        // Idling after loadUri lets the app's navigation handling run before the test checks
        // intents or the URI.
        session.loadUri(uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheStartPageAndAnswersItsMessages() throws Exception {
        assertEquals(app.getWebServer().getUrl() + "index.html", session.getUri());

        WebExtension.Port port = WebExtension.Port.connected;
        port.sendFromPage(new JSONObject("{\"command\":\"setValue\",\"params\":{\"key\":\"k\",\"value\":\"v\"}}"));
        // With a callback, the app answers by posting a script that calls the named function with
        // the stored value as a JSON string.
        port.sendFromPage(new JSONObject("{\"command\":\"getValue\",\"params\":{\"key\":\"k\"},\"callback\":\"gotValue\"}"));

        List<String> scripts = new ArrayList<>();
        for (JSONObject message : port.posted) {
            scripts.add(message.getString("script"));
        }
        assertTrue(scripts.toString(), scripts.contains("gotValue(JSON.stringify({\"value\":\"v\"}))"));
    }

    @Test
    public void opensOutsideLinksInAnotherAppAndLocalPagesInside() {
        String start = session.getUri();
        load("https://example.org/page");
        // An outside http URI is handed to another app with ACTION_VIEW, and the session's URI
        // stays unchanged, so the page never left the view.
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/page", external.getDataString());
        assertEquals(start, session.getUri());

        // A tel URI goes to the dialer with ACTION_DIAL.
        load("tel:+49301234");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // Pages under the app's local web server load inside the view, and no intent is started.
        load(app.getWebServer().getUrl() + "news.html");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getWebServer().getUrl() + "news.html", session.getUri());
    }
}
