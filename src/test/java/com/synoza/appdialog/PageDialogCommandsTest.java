/*
 * Each test builds a Page, sends commands as the page would, and reads the outcome through
 * Robolectric shadows of toasts, the vibrator and alert dialogs. shown checks that the latest
 * alert is up with the expected title and returns it, so a test can press its button. The scripts
 * posted back on the port show what the page was told. The update tests build a SyncFixture on a
 * temporary folder and stop its server in finally. They cover the offline toast, the confirmation
 * that starts a background sync, and a silent update that needs no dialog.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the page shows the user: toasts, alerts, confirmations, vibration, the update and reset dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PageDialogCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built per test instance, after Robolectric has created the application.
     */
    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();

    private static AlertDialog shown(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void thePageTellsAsksAndBuzzesTheUser() throws Exception {
        Page page = new Page();
        page.send("onload", "{}");
        page.send("showToast", "{\"text\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.send("vibrate", "{\"duration\":300}");
        assertEquals(300, shadowOf((Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        page.send("alert", "{\"text\":\"Careful\",\"type\":\"WARN\"}");
        // A known type such as "WARN" gets its title from a string resource, while an unknown type
        // such as "Upload" is shown as the title itself.
        assertEquals("Careful", shadowOf(shown(app.getString(R.string.js_title_warn))).getMessage().toString());
        page.send("alert", "{\"text\":\"Done\",\"type\":\"Upload\"}");
        shown("Upload");

        page.send("confirm", "{\"message\":\"Delete?\",\"title\":\"Plan\"}");
        // The dialog's title comes from the "title" param; pressing its positive button posts the
        // callback.
        shown("Plan").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guarded cb call is the only script posted since the page was built, so the toast,
        // vibrate and alert commands post none.
        assertEquals(Collections.singletonList("if (typeof cb == 'function') cb();"), page.scripts());
    }

    @Test
    public void resetAsksThenHandsOverToTheResetScreen() throws Exception {
        Page page = new Page();
        page.send("onload", "{}");
        page.send("reset", "{}");
        shown(app.getString(R.string.reset_menuitem)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the reset first tells the page to show loading and run postReset; the reset
        // screen has not been started yet.
        assertEquals(Collections.singletonList("if (window.showLoading) {showLoading();} if (typeof window.postReset == 'function') {window.postReset();}"), page.scripts());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The start of ResetActivity is delayed; advancing the main looper by 500 ms releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ResetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateAsksOnlineOnlyAndSyncsWhenTheUserAgrees() throws Exception {
        // The fixture is built by hand on a temporary folder rather than as a rule, so its server
        // must be stopped in finally.
        SyncFixture fx = new SyncFixture(tmp.newFolder());
        try {
            fx.install(fx.bundled());
            Page page = new Page();
            // With the active network cleared, the update command only toasts no_internet and
            // opens no dialog.
            page.online(false);
            page.send("update", "{}");
            assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            page.online(true);
            page.send("update", "{}");
            shown(app.getString(R.string.versioncheck_dialog_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Agreeing starts the sync away from the main thread, so await polls for the
            // sync_in_background toast.
            assertTrue(await(() -> app.getString(R.string.sync_in_background).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            fx.server.stop();
        }
    }

    @Test
    public void aSilentUpdateAppliesTheNewVersionUnaskedAndOpensItsLandingPage() throws Exception {
        SyncFixture fx = new SyncFixture(tmp.newFolder());
        try {
            // The landing page is written into the served content, so the new version contains
            // news.html.
            SyncFixture.write(fx.content, "news.html", "<html>news</html>");
            fx.install(fx.bundled());
            Page page = new Page();
            page.send("update", "{\"value\":\"silent\",\"landingPage\":\"news.html\"}");

            // After the silent update the session shows the landing page, and index.html holds the
            // new version's text, with no alert shown.
            assertTrue(await(() -> page.uri().endsWith("/news.html")));
            assertEquals("<html>new</html>", SyncFixture.read(new File(fx.folder, "index.html")));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            fx.server.stop();
        }
    }
}
