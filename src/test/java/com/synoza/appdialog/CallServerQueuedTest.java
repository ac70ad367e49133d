/*
 * Checks that two calls queued through callServerQueued each get their own answer back on the
 * page. Setup writes one answer file per action under _server/calls, installs the bundled content,
 * starts the main screen and sends the page's onload message. The test then queues both calls and
 * reads the scripts posted through the connected extension port.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.await;
import static com.synoza.appdialog.SyncFixture.write;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Queued server calls run one after the other, and each answer reaches its own callback. */
@RunWith(RobolectricTestRunner.class)
public class CallServerQueuedTest {

    @Rule
    public final SyncFixture fx = new SyncFixture();

    @Before
    public void setUp() throws Exception {
        write(fx.content, "_server/calls/first.json", "{\"n\":1}");
        write(fx.content, "_server/calls/second.json", "{\"n\":2}");
        fx.install(fx.bundled());
        Robolectric.buildActivity(WebViewActivity.class).setup();
        // The onload message is sent through the connected port, as the page itself would send it.
        WebExtension.Port.connected.sendFromPage(new JSONObject("{\"command\":\"onload\"}"));
    }

    @Test
    public void bothQueuedCallsAreAnswered() throws Exception {
        fx.app.callServerQueued("{\"action\":\"first\"}", "gotFirst", null, true);
        fx.app.callServerQueued("{\"action\":\"second\"}", "gotSecond", null, true);
        // Waits for the second answer; since the calls run one after the other, the first answer
        // has been posted by then.
        assertTrue(await(() -> scripts().contains("gotSecond('{\\\"n\\\":2}')")));
        assertTrue(scripts().contains("gotFirst('{\\\"n\\\":1}')"));
    }

    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (JSONObject message : WebExtension.Port.connected.posted) {
            // optString gives an empty string for messages without a script, so those messages
            // match no expected call.
            scripts.add(message.optString("script"));
        }
        return scripts;
    }
}
