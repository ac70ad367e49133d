/*
 * Checks the page's commands on the sync folder: downloading with and without authentication,
 * existence checks, deleting, moving, opening a file in an app for its type, and sharing. setUp
 * clears FileProvider's cached roots, installs a configuration with a uuid and loads a page.
 * Downloads run in the background and are awaited by their callback, while other commands act at
 * once. The content helper reads back what a content URI handed to another app would deliver.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.await;
import static com.synoza.appdialog.SyncFixture.read;
import static com.synoza.appdialog.SyncFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import com.synoza.util.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;

/** The page's files of the sync folder: downloaded, checked, moved, deleted, opened and shared. */
@RunWith(RobolectricTestRunner.class)
public class PageSyncFilesTest {

    @Rule
    public final SyncFixture fx = new SyncFixture();
    private Page page;
    private File sync;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read first; each test has other folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        new Host();
        fx.install(fx.bundled().replace("</info>", "<uuid>device-1</uuid></info>"));
        sync = fx.app.getOperationFileHelper().getSyncFolder();
        page = new Page();
        page.send("onload", "{}");
    }

    private String content(Uri uri) throws Exception {
        // Reads through the content resolver as another app would, decoding as UTF-8.
        try (InputStream in = fx.app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void filesAreDownloadedCheckedMovedAndDeleted() throws Exception {
        write(fx.content, "docs/plan.pdf", "%PDF plan");
        // The url is relative to the app's server; the file is saved in the sync folder under the
        // given filename.
        page.send("syncFile", "{\"url\":\"docs/plan.pdf\",\"filename\":\"plan.pdf\"}");
        assertTrue(await(() -> page.posted("cb()")));
        assertEquals("%PDF plan", read(new File(sync, "plan.pdf")));

        page.seen.clear();
        // Stored nonces make the authenticated download carry n1.
        fx.app.setNonces("n1;n2");
        page.send("syncFileAuth", "{\"url\":\"docs/plan.pdf\",\"filename\":\"private/plan2.pdf\"}");
        assertTrue(await(() -> page.posted("cb()")));
        // The folder part of the filename is dropped: private/plan2.pdf is saved as plan2.pdf
        // directly in the sync folder.
        assertEquals("%PDF plan", read(new File(sync, "plan2.pdf")));
        // The last recorded request is the authenticated download; it must carry the OS version,
        // app, uuid, language, the nonce and an all-digit one-time code.
        Map<String, List<String>> request = fx.server.getRequests().get(fx.server.getRequests().size() - 1).getValue();
        assertEquals(Config.VALUE_OS_VERSION, request.get("os_version").get(0));
        assertEquals(Arrays.asList("employee", "device-1", Locale.getDefault().getLanguage(), "n1"), Arrays.asList(request.get("app").get(0),
                request.get("uuid").get(0), request.get("os_lang").get(0), request.get("nonce").get(0)));
        assertTrue(request.get("otp").get(0).matches("\\d+"));

        page.send("fileExists", "{\"url\":\"plan.pdf\"}");
        // fileExists answers synchronously, with "Y" while plan.pdf is still there.
        assertTrue(page.posted("cb(JSON.stringify({\"fileExists\":\"Y\"}))"));
        page.send("deleteSyncFile", "{\"filename\":\"plan.pdf\"}");
        assertFalse(new File(sync, "plan.pdf").exists());

        write(fx.app.getOperationFileHelper().getUploadFolder(), "scan.jpg", "jpeg");
        // The upload file is moved into the sync folder and renamed in the same step.
        page.send("moveFile", "{\"fromPath\":\"upload\",\"fromFileName\":\"scan.jpg\",\"toPath\":\"sync\",\"toFileName\":\"receipt.jpg\"}");
        assertEquals("jpeg", read(new File(sync, "receipt.jpg")));

        page.seen.clear();
        page.send("deleteSyncFolder", "{}");
        assertTrue(page.posted("cb()"));
        // The folder itself remains, so list returns an empty array rather than null.
        assertArrayEquals(new String[0], sync.list());
    }

    @Test
    public void withoutALocalNameTheServersQuotedNameIsUsed() throws Exception {
        // A second server on a free port sends a Content-Disposition header with a quoted
        // filename; the 11 bytes sent are the length of "%PDF roster".
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/roster", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"roster.pdf\"; size=11");
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("%PDF roster".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        other.start();
        try {
            // The task is built with a null local name, so the saved name must come from the
            // header.
            new SyncFileTask(page.activity, "http://127.0.0.1:" + other.getAddress().getPort() + "/roster", "cb()", null).execute();
            assertTrue(await(() -> page.posted("cb()")));
            assertEquals(fx.app.getString(R.string.sync_file_success), ShadowToast.getTextOfLatestToast());
            assertEquals("%PDF roster", read(new File(sync, "roster.pdf")));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void failedDownloadIsToldAndStillCallsBack() throws Exception {
        page.send("syncFile", "{\"url\":\"docs/absent.pdf\",\"filename\":\"absent.pdf\"}");
        // A failed download still posts the callback, writes no file and toasts
        // versioncheck_error.
        assertTrue(await(() -> page.posted("cb()")));
        assertFalse(new File(sync, "absent.pdf").exists());
        assertEquals(fx.app.getString(R.string.versioncheck_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileIsHandedToTheAppForItsType() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/jpeg");
        shadowOf(fx.app.getPackageManager()).addActivityIfNotPresent(viewer);
        // A viewer that accepts image/jpeg views is registered, so delegateFile finds an app for
        // the type.
        shadowOf(fx.app.getPackageManager()).addIntentFilterForActivity(viewer, images);
        write(sync, "photo.jpeg", "jpeg");

        page.send("delegateFile", "{\"url\":\"sync/photo.jpeg\"}");
        Intent view = shadowOf(fx.app).getNextStartedActivity();
        assertEquals("image/jpeg", view.getType());
        // The sync/ prefix picks the sync folder; the type follows from the .jpeg extension, and
        // the data is a content URI that reads back the file.
        assertEquals("jpeg", content(view.getData()));

        page.send("delegateFile", "{\"url\":\"sync/absent.pdf\"}");
        // A missing file is only toasted with file_not_found.
        assertEquals(fx.app.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textAndFilesAreSharedThroughTheChooser() throws Exception {
        page.send("shareFile", "{\"name\":\"roster.csv\",\"content\":\"Mo;Anna\",\"type\":\"text/csv\",\"prompt\":\"Dienstplan teilen\"}");
        Intent chooser = shadowOf(fx.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Dienstplan teilen", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/csv", send.getType());
        // The content is written to a file and shared as a stream, under the page's prompt as the
        // chooser title.
        assertEquals("Mo;Anna", content(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        page.send("shareText", "{\"text\":\"Treffen um 9\",\"subject\":\"Team\"}");
        chooser = shadowOf(fx.app).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a prompt the chooser is titled with share_using.
        assertEquals(fx.app.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Treffen um 9", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Team", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
