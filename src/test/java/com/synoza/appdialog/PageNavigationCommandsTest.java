/*
 * Runs the page's navigation commands against the folder that the app's local web server serves,
 * writing the pages each test loads there. Pages are compared through the GeckoView session uri,
 * which is the web server's url followed by the page path. The tests cover scripts that wait for
 * onload, pages picked by language, getHTML reads, closing, and landing pages with a query and an
 * anchor. They also cover the back-key exchange with the page, and the force-sync page opened when
 * the last sync is older than the offline retention.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.synoza.util.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The page moving through the app: queued scripts, loading pages, landing pages, the back key, closing. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationCommandsTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private final File folder = app.getOperationFileHelper().getFileFolder();

    @Test
    public void thePageRunsWhatWaitedForItLoadsPagesInItsLanguageAndCloses() throws Exception {
        SyncFixture.write(folder, "news.html", "<html>news</html>");
        SyncFixture.write(folder, "news_fr.html", "<html>nouvelles</html>");
        // The intent's "script" extra and a script queued with evaluateJavascript before onload
        // both run when onload arrives, as one script joined by ";" with the intent's script
        // first.
        Page page = new Page(new Intent(app, WebViewActivity.class).putExtra("script", "greet()"));
        app.evaluateJavascript("later()", null);
        page.send("onload", "{}");
        assertEquals(Collections.singletonList("greet();later()"), page.scripts());

        page.send("loadPage", "{\"url\":\"news.html?tab=2\"}");
        assertEquals(app.getWebServer().getUrl() + "news.html?tab=2", page.uri());
        page.send("setLang", "{\"lang\":\"fr\"}");
        // After setLang "fr", loading news.html shows news_fr.html because that file exists, and
        // the language is saved in the activity preferences.
        page.send("loadPage", "{\"url\":\"news.html\"}");
        assertEquals(app.getWebServer().getUrl() + "news_fr.html", page.uri());
        assertEquals("fr", Config.getActivityPreferences(app).getString("lang", null));
        page.send("setCurrentPage", "{\"page\":\"news_fr.html\"}");
        assertEquals("news_fr.html", page.activity.getCurrentPage());
        // getHTML accepts the full url of the current page.
        page.send("getHTML", "{\"page\":\"" + page.uri() + "\"}");
        // A path that climbs out of the folder with "../" returns a null value instead of the
        // file.
        page.send("getHTML", "{\"page\":\"../shared_prefs/AppdialogApplication.xml\"}");
        // The first getHTML returns the file's text, with "/" escaped as "\/" in the JSON value.
        assertEquals(Arrays.asList("cb(JSON.stringify({\"value\":\"<html>nouvelles<\\/html>\"}))", "cb(JSON.stringify({\"value\":null}))"), page.scripts());

        page.send("closeWindow", "{}");
        assertTrue(page.activity.isFinishing());
        Page other = new Page();
        // "close" finishes the main screen just as "closeWindow" does.
        other.send("close", "{}");
        assertTrue(other.activity.isFinishing());
    }

    @Test
    public void aLandingPageKeepsItsAnchorAndHandsItsQueryToTheStore() throws Exception {
        SyncFixture.write(folder, "news.html", "<html>news</html>");
        Page page = new Page(new Intent(app, WebViewActivity.class).putExtra("landingPage", "news.html?tab=2&who=a%20b#latest"));
        // The shown uri keeps the anchor but drops the query.
        assertEquals(app.getWebServer().getUrl() + "news.html#latest", page.uri());

        // The query's values go to the store decoded, so "a%20b" reads back as "a b".
        page.send("getValue", "{\"key\":\"who\"}");
        assertEquals(Collections.singletonList("cb(JSON.stringify({\"value\":\"a b\"}))"), page.scripts());
    }

    @Test
    public void backGoesBackOnInnerPagesAndASecondPressOnTheStartPageExits() throws Exception {
        Page page = new Page();
        // Drains the scripts from start-up, so the first poll below sees the question asked by the
        // back key.
        page.scripts();
        for (String type : new String[] {"detail", "index", "index"}) {
            page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Each back press asks the page getCurrentPageType(), and the test answers on the
            // message's callback id. A "detail" page is sent back in history. The first "index"
            // answer toasts back_exit, and the second finishes the activity.
            JSONObject asked = page.port.posted.poll();
            assertEquals("getCurrentPageType()", asked.getString("script"));
            page.port.sendFromPage(new JSONObject().put("callback", asked.getString("callback")).put("value", type));
            shadowOf(Looper.getMainLooper()).idle();
            if (type.equals("detail")) {
                assertEquals(Collections.singletonList("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}"), page.scripts());
            } else {
                assertEquals(app.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
            }
        }
        // One toast in all shows that the exiting second press shows no new toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pastTheOfflineRetentionTheAppOpensForceSync() throws Exception {
        // The bundled info.xml is copied with an offlineretention of 1 added, and
        // readServerXMLInfo loads it into the app.
        SyncFixture.write(folder, "info.xml", SyncFixture.read(new File("src/main/assets/app/info.xml"))
                .replace("</info>", "<offlineretention>1</offlineretention></info>"));
        SyncFixture.write(folder, "force-sync.html", "<html>sync</html>");
        app.readServerXMLInfo();
        // lastSync is set 2 × 86400000 ms back, in the yyyyMMddHHmmss format, which puts it past a
        // retention of 1 so a new Page opens force-sync.html.
        String twoDaysAgo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        Config.getActivityPreferences(app).edit().putString("lastSync", twoDaysAgo).commit();

        assertEquals(app.getWebServer().getUrl() + "force-sync.html", new Page().uri());
    }
}
