/*
 * Checks how each kind of answer to the page's server calls is handled. JSON reaches the success
 * callback, a redirect loads a landing page and stores its parameters, and a script runs just
 * before the callback. A message appears as an alert, files are saved and zips unpacked, an update
 * response with a size starts a sync, and failures reach the error callback with a toast. Each
 * test writes the answer as a file under _server/calls, named by the action, with the extension
 * matching the kind it checks. call posts the command through the page's port, and asserts inspect
 * the scripts the page ran.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.await;
import static com.synoza.appdialog.SyncFixture.read;
import static com.synoza.appdialog.SyncFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.synoza.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's server calls, answered by the stand-in server's handler files, and each kind of answer. */
@RunWith(RobolectricTestRunner.class)
public class PageServerCallsTest {

    @Rule
    public final SyncFixture fx = new SyncFixture();
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Only a uuid is added here; the configuration's server address is used as bundled.
        fx.install(fx.bundled().replace("</info>", "<uuid>device-1</uuid></info>"));
        page = new Page();
        page.send("onload", "{}");
    }

    /** The page calls the server's action, with callback "ok" and callbackError "err". */
    private void call(String command, String action, String more) throws Exception {
        // The inner params are JSON text quoted inside JSON, so the action object is encoded
        // twice. more is spliced in after it with its own leading comma: for example
        // ",\"files\":[\"scan.jpg\"]" adds a files array beside params.
        page.port.sendFromPage(new JSONObject("{\"command\":\"" + command + "\",\"params\":{\"params\":"
                + JSONObject.quote("{\"action\":\"" + action + "\"}") + more + "},\"callback\":\"ok\",\"callbackError\":\"err\"}"));
    }

    /**
     * Builds a one-entry zip in memory; the try closes the stream, which finishes the archive
     * before its bytes are taken.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void jsonAnswersReachTheCallbackAndExternalCallsGoToTheAppsServer() throws Exception {
        write(fx.content, "_server/calls/plan.json", "{\"day\": \"Mo\"}");
        call("callServer", "plan", "");
        // The JSON text reaches the callback inside a quoted JS string, so its quotes come
        // escaped: ok('{\"day\": \"Mo\"}').
        assertTrue(await(() -> page.posted("ok('{\\\"day\\\": \\\"Mo\\\"}')")));

        // EXTERNAL_SERVERCALL_STRATEGY is "deny": the page's URL is ignored.
        page.seen.clear();
        call("callServerExternal", "plan", ",\"url\":\"http://127.0.0.1:9/other.php\"");
        // The same plan answer arriving shows the call still went to the app's own server.
        assertTrue(await(() -> page.posted("ok('{\\\"day\\\": \\\"Mo\\\"}')")));
    }

    @Test
    public void multipartCallUploadsTheFile() throws Exception {
        write(fx.content, "_server/calls/upload.json", "{\"saved\":true}");
        write(fx.app.getOperationFileHelper().getUploadFolder(), "scan.jpg", "jpeg bytes");
        call("callServerMultipart", "upload", ",\"files\":[\"scan.jpg\"]");
        assertTrue(await(() -> page.posted("ok('{\\\"saved\\\":true}')")));
        // The file named in files is taken from the upload folder and stored by the server under
        // the same name.
        assertEquals("jpeg bytes", read(new File(fx.server.getUploadFolder(), "scan.jpg")));
    }

    @Test
    public void landingPageIsLoadedWithItsParametersStored() throws Exception {
        write(fx.folder, "news.html", "<html>news</html>");
        write(fx.content, "_server/calls/open.redirect", "news.html?tab=2#latest");
        call("callServer", "open", "");
        // The redirect holds a page, a query and a fragment; the page is loaded by its path alone,
        // without either of them.
        assertTrue(await(() -> page.uri().equals(fx.app.getWebServer().getUrl() + "news.html")));
        // The callback waits for the new page to be ready.
        page.send("onload", "{}");
        assertTrue(page.posted("ok;if (window.hideLoading) {hideLoading();}"));
        // The tab parameter from the query is stored under the cli_tab preference.
        assertEquals("2", Config.getActivityPreferences(fx.app).getString("cli_tab", null));
    }

    @Test
    public void scriptAnswerRunsBeforeTheCallback() throws Exception {
        write(fx.content, "_server/calls/refresh.js", "showPlan(3)");
        call("callServer", "refresh", "");
        assertTrue(await(() -> page.posted("ok")));
        // The script must be the entry right before the callback in the order of scripts the page
        // ran.
        assertEquals(page.seen.indexOf("ok") - 1, page.seen.indexOf("showPlan(3)"));
    }

    @Test
    public void messageCookieIsShownAsAnAlert() throws Exception {
        write(fx.content, "_server/calls/swap.message", "Schicht getauscht & bestätigt");
        call("callServer", "swap", "");
        assertTrue(await(() -> page.posted("ok")));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The text, with its ampersand and umlaut, is shown unchanged, under the js_title_message
        // title.
        assertEquals("Schicht getauscht & bestätigt", alert.getMessage().toString());
        assertEquals(fx.app.getString(R.string.js_title_message), alert.getTitle().toString());
    }

    @Test
    public void filesLandInTheFileFolderAndZipsAreUnpackedThere() throws Exception {
        write(fx.content, "_server/calls/roster.pdf", "%PDF roster");
        call("callServer", "roster", "");
        assertTrue(await(() -> page.posted("ok")));
        // A plain file answer is saved in the file folder under the action name plus its
        // extension.
        assertEquals("%PDF roster", read(new File(fx.folder, "roster.pdf")));

        page.seen.clear();
        // The zip is written as raw bytes, since the text write helper would not fit binary
        // content.
        Files.write(new File(fx.content, "_server/calls/forms.zip").toPath(), zip("forms/leave.html", "<html>leave</html>"));
        call("callServer", "forms", "");
        assertTrue(await(() -> page.posted("ok")));
        assertEquals("<html>leave</html>", read(new File(fx.folder, "forms/leave.html")));
        // The entry is unpacked with its folder path, and the downloaded zip is not left in the
        // cache folder.
        assertFalse(new File(fx.app.getOperationFileHelper().getCacheFolder(), "forms.zip").exists());
    }

    @Test
    public void responseWithASizeStartsASync() throws Exception {
        byte[] update = zip("extra/news.html", "<html>extra</html>");
        Files.write(new File(fx.content, "pack.zip").toPath(), update);
        write(fx.content, "_server/calls/resync.xml",
                "<response><type>incremental</type><size>" + update.length + "</size><path>/app/pack.zip</path></response>");
        call("callServer", "resync", "");
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        // The sync waits for the dialog's positive button; after the click the zip's file appears,
        // and the callback is never run.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(await(() -> new File(fx.folder, "extra/news.html").exists()));
        assertFalse(page.posted("ok"));
    }

    @Test
    public void failedCallsReachTheErrorCallback() throws Exception {
        write(fx.content, "_server/calls/check.xml", "<response><type>nop</type></response>");
        call("callServer", "check", "");
        assertTrue(await(() -> page.posted("err")));
        assertEquals(fx.app.getString(R.string.minor_error), ShadowToast.getTextOfLatestToast());
        // An answer of type nop counts as a failure: the error callback runs, minor_error is
        // toasted and the application state stays 0.
        assertEquals(0, fx.app.getApplicationState());

        page.seen.clear();
        // With no answer file for the action, the call fails with the versioncheck_error toast.
        call("callServer", "absent", "");
        assertTrue(await(() -> page.posted("err")));
        assertEquals(fx.app.getString(R.string.versioncheck_error), ShadowToast.getTextOfLatestToast());
    }
}
