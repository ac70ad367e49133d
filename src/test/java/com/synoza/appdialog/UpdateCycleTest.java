/*
 * Runs the update flow against the local sync server held by the SyncFixture rule, which serves a
 * newer info.xml and index.html. Most tests install an info.xml into the app, start the main
 * screen, call readSyncState and poll with SyncFixture.await, which idles the main looper until
 * the app's background work shows its result. Options in the installed info.xml and a server-side
 * _server/update.xml choose the branch. The last two tests run DownloadZipTask and LazyLoadTask
 * directly and read their result codes from a Handler that records each message's what.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.NEW_DATE;
import static com.synoza.appdialog.SyncFixture.await;
import static com.synoza.appdialog.SyncFixture.read;
import static com.synoza.appdialog.SyncFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.synoza.util.SyncState;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: the update cycle against the stand-in server, and its branches. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCycleTest {

    /**
     * As a rule the fixture gives each test a new temporary folder and server and stops the server
     * afterwards.
     */
    @Rule
    public final SyncFixture fx = new SyncFixture();
    /**
     * Result codes in arrival order; the handler adds to it only when the main looper runs.
     */
    private final List<Integer> messages = new ArrayList<>();
    /**
     * The callback returns the result of add, which is true, so every message counts as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

    private void startMainScreen() {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        // Idling runs the work the activity posted while it was created before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateIsDownloadedConfirmedAppliedAndLazyLoaded() throws Exception {
        // A file only the server has; its appearing locally is the sign the test waits for that
        // the lazy load has run.
        write(fx.content, "js/app.js", "var version = 2;");
        fx.install(fx.bundled().replace("</info>", "<lazyload>nonhtml</lazyload></info>"));
        startMainScreen();
        // Sends onload as if from the page, through the GeckoView test port.
        WebExtension.Port.connected.sendFromPage(new JSONObject("{\"command\":\"onload\"}"));

        fx.app.readSyncState();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        // The update confirmation is a custom dialog, accepted with its positiveButton.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(await(() -> new File(fx.folder, "js/app.js").exists()));

        assertEquals("<html>new</html>", read(new File(fx.folder, "index.html")));
        assertEquals(NEW_DATE, fx.app.getServerXMLInfo().getDate());
        // internal.js must hold the uuid from the newly applied info.xml.
        assertTrue(read(new File(fx.folder, "internal.js")).contains("INTERNAL_UUID = \"" + fx.app.getServerXMLInfo().getUuid() + "\""));
        assertEquals(fx.app.getString(R.string.install_finish), ShadowToast.getTextOfLatestToast());
        // Among the scripts posted to the page is one setting the loading percent to 100.
        assertTrue(WebExtension.Port.connected.posted.toString().contains("setLoadingPercent(100)"));
    }

    @Test
    public void anEncryptedForcedUpdateIsDecryptedAndAppliedWithoutAsking() throws Exception {
        // force Y makes the update apply without a confirmation, so the test waits for the new
        // date instead of a dialog.
        write(fx.content, "_server/update.xml", "<force>Y</force><secret>0123456789abcdef</secret>");
        fx.install(fx.bundled());
        startMainScreen();

        fx.app.readSyncState();
        assertTrue(await(() -> NEW_DATE.equals(fx.app.getServerXMLInfo().getDate())));
        assertEquals("<html>new</html>", read(new File(fx.folder, "index.html")));
    }

    @Test
    public void anUpdateTooBigToUnpackWarnsAndTheAppGoesOn() throws Exception {
        // An unpacked size of Long.MAX_VALUE is more than any device has free, so the
        // not_enough_space dialog appears and the application state stays 0.
        write(fx.content, "_server/update.xml", "<force>Y</force><expandsize>" + Long.MAX_VALUE + "</expandsize>");
        fx.install(fx.bundled());
        startMainScreen();

        fx.app.readSyncState();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(fx.app.getString(R.string.not_enough_space_on_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, fx.app.getApplicationState());
    }

    @Test
    public void anUpdateOverTheThresholdAsksFirst() throws Exception {
        // Thresholds of 10 make this update exceed them, so the app asks first and the prompt
        // gives the size in kB.
        fx.install(fx.bundled().replace("</info>", "<askwifi>10</askwifi><askumts>10</askumts></info>"));
        startMainScreen();

        fx.app.readSyncState();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains(" kB"));
        // Declining leaves application state 0 and no incremental.zip in the cache folder.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fx.app.getApplicationState());
        assertFalse(new File(fx.app.getOperationFileHelper().getCacheFolder(), "incremental.zip").exists());
    }

    @Test
    public void aZipIsKeptOnlyWhenItsSha1Matches() throws Exception {
        fx.install(fx.bundled());
        SyncState state = new SyncState(fx.app);
        // A full update pointing at the served index.html; 16 is the byte length of
        // "<html>new</html>" (6 + 3 + 7).
        state.setType("full");
        state.setPath("/app/index.html");
        state.setSize("16");
        state.setSha1("0000000000000000000000000000000000000000");
        // run is called on the test thread; its messages reach the handler only when await idles
        // the main looper.
        DownloadZipTask task = new DownloadZipTask();
        task.init(fx.app, handler, state);
        task.run();
        File zip = new File(fx.app.getOperationFileHelper().getCacheFolder(), "full.zip");
        // With this digest the task reports 1 and leaves no full.zip behind.
        assertTrue(await(() -> messages.contains(1)));
        assertFalse(zip.exists());

        // The real digest of the served file, in upper case, lets the second run keep the zip,
        // report 0 and reach progress 100.
        state.setSha1(sha1("<html>new</html>"));
        task.run();
        assertTrue(await(() -> messages.contains(0)));
        assertTrue(zip.exists());
        assertEquals(100, task.getProgress());
    }

    @Test
    public void lazyLoadOfAFileTheServerLacksFails() throws Exception {
        fx.install(fx.bundled());
        LazyLoadTask task = new LazyLoadTask();
        // The server has no such file; the task posts 0 and the file is never created.
        task.init(fx.app, handler, "js/missing.js");
        task.run();
        assertTrue(await(() -> messages.contains(0)));
        assertFalse(new File(fx.folder, "js/missing.js").exists());
    }

    /** Upper case: the check ignores case. */
    private static String sha1(String text) throws Exception {
        // new BigInteger(1, digest) reads the bytes as a positive number, and %040X pads it back
        // to 40 hex digits so leading zero bytes are kept.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%040X", new BigInteger(1, digest));
    }
}
