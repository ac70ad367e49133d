/*
 * Drives the legacy update download under Robolectric. Each test installs the bundled content
 * through the SyncFixture rule and builds the main screen. It then runs a DownloadManagerTask for
 * an info whose path names a zip in the fixture's content folder. serveUpdate writes that zip, and
 * download builds an "incremental" info for a path. assertInstalledAndRestarted waits for the
 * finish toast, checks both zip entries were unpacked into the fixture's folder, and checks that
 * the restart screen was started. With notiOn set, the install runs with no tap. With it cleared,
 * the test taps the install button of a CustomDialog.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.await;
import static com.synoza.appdialog.SyncFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.synoza.util.CustomDialog;
import com.synoza.util.ServerXMLInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3: the legacy update download, from the path and type of an info. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTaskTest {

    @Rule
    public final SyncFixture fx = new SyncFixture();
    private WebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // The bundled content is installed before the activity is built, so the main screen starts
        // over an installed app.
        fx.install(fx.bundled());
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    private void download(String path) {
        download(path, true);
    }

    /**
     * notiOn goes straight to the task and decides whether the confirmation dialog appears; the
     * last constructor argument is left null in every test here.
     */
    private void download(String path, boolean notiOn) {
        ServerXMLInfo info = new ServerXMLInfo();
        info.setPath(path);
        info.setType("incremental");
        new DownloadManagerTask(activity, activity.getResources(), info, notiOn, null).execute();
    }

    private void serveUpdate() throws Exception {
        // The zip lands in fx.content under the name that the path "/app/update.zip" ends in; one
        // entry sits in a subfolder, so unpacking must create "forms" under fx.folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(fx.content, "update.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>legacy</html>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("forms/leave.html"));
            zip.write("<html>leave</html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void assertInstalledAndRestarted() throws Exception {
        // The download and unzip finish away from the test's own thread, so await polls until the
        // latest toast equals install_finish.
        assertTrue(await(() -> activity.getString(R.string.install_finish).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("<html>legacy</html>", read(new File(fx.folder, "index.html")));
        assertEquals("<html>leave</html>", read(new File(fx.folder, "forms/leave.html")));
        // getNextStartedActivity removes the intent it returns, so this check can run only once
        // per test.
        assertEquals(RestartWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUpdateIsDownloadedUnpackedAndTheMainScreenRestarted() throws Exception {
        serveUpdate();
        download("/app/update.zip");
        assertInstalledAndRestarted();
    }

    @Test
    public void theDialogsInstallButtonUnpacksOffTheMainThread() throws Exception {
        serveUpdate();
        download("/app/update.zip", false);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positiveButton).performClick();
        // the tap returns at once; the dialog closes when the unzip's result reaches the main thread
        assertTrue(dialog.isShowing());
        assertInstalledAndRestarted();
    }

    @Test
    public void noUpdateAtThePathMeansNoUpdate() throws Exception {
        // "none.zip" is never written, so nothing exists at that path and the task reports
        // noneed_update instead of installing.
        download("/app/none.zip");
        assertTrue(await(() -> activity.getString(R.string.noneed_update).equals(ShadowToast.getTextOfLatestToast())));
    }
}
