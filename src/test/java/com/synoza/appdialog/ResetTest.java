/*
 * Drives the reset, restart and uninstall activities and the main screen's options menu under
 * Robolectric, then checks files on disk, saved preferences, started intents, dialogs and toasts.
 * Each test builds its activity with setup and reads the outcome from the shadow application's
 * queue of started activities or from the file helper's folders. The uninstall test installs a
 * SecurityManager that turns the exit into an exception it can inspect. The menu test builds a
 * SyncFixture by hand and polls its server's request log.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;

import androidx.startup.InitializationProvider;

import com.synoza.appdialog.uninstall.UninstallActivity;
import com.synoza.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reset, restart and uninstall screens, and the main screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    /**
     * The running Robolectric application, cast to the app's own class to reach its file helper
     * and parsed server info.
     */
    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();

    @Test
    public void resetDeploysTheBundledAppAgainClearsThePrefsAndBringsBackTheMainScreen() throws Exception {
        // as the system does: the manifest's startup provider lets the app see it is in the foreground
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synoza.appdialog.androidx-startup");
        // The main screen runs once first, so the reset acts on an app that has already been
        // shown; the queue of started activities is cleared below so the launch checked at the end
        // can only come from the reset.
        Robolectric.buildActivity(WebViewActivity.class).setup();
        File files = app.getOperationFileHelper().getFileFolder();
        // A file the bundle does not contain and a saved sync time; the reset must remove both.
        File stray = new File(files, "stray.html");
        Files.write(stray.toPath(), "old".getBytes());
        Config.getActivityPreferences(app).edit().putString("lastSync", "20250101000000").commit();
        shadowOf(app).clearNextStartedActivities();

        // No looper idling follows, so the checks expect the reset's work and relaunch to be done
        // by the end of setup.
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();

        assertFalse(stray.exists());
        assertTrue(new File(files, "index.html").exists());
        assertNotNull(app.getServerXMLInfo());
        assertFalse(Config.getActivityPreferences(app).contains("lastSync"));
        // getNextStartedActivity takes the oldest recorded intent; after the clear, that is the
        // reset's relaunch of the main screen.
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void restartOpensTheMainScreenWithItsOwnLandingPage() {
        RestartWebViewActivity restart = Robolectric.buildActivity(RestartWebViewActivity.class).setup().get();

        Intent main = shadowOf(restart).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), main.getComponent().getClassName());
        // No landingPage extra is passed, so the main screen picks its page itself.
        assertFalse(main.hasExtra("landingPage"));
        assertTrue(restart.isFinishing());
    }

    @Test
    public void uninstallDeletesTheDataFolderAndExits() {
        // The folder is looked up before initFolders creates it, and the assertion confirms it now
        // exists.
        File data = app.getOperationFileHelper().getDataFolder();
        app.getOperationFileHelper().initFolders();
        assertTrue(data.exists());
        // System.exit would end the test run: let it throw instead
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status goes into the message so the test can check that the exit code was 0.
                throw new SecurityException("exit " + status);
            }
        });
        Throwable thrown;
        try {
            // The exit may arrive wrapped in other exceptions, so any RuntimeException is accepted
            // here and unwrapped below.
            thrown = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(UninstallActivity.class).setup());
        } finally {
            // Removing the manager in finally keeps it from outliving this test even when the
            // assertion fails.
            System.setSecurityManager(null);
        }
        // Walks the cause chain until the SecurityException raised by checkExit is reached.
        while (!(thrown instanceof SecurityException)) {
            thrown = thrown.getCause();
        }
        assertEquals("exit 0", thrown.getMessage());
        assertFalse(new File(data, "files").exists());
    }

    @Test
    public void optionsMenuRunsTheVersionCheckAndOpensTheResetConfirmation() throws Exception {
        // Built directly rather than as a @Rule, so its server must be stopped in the finally
        // block.
        SyncFixture fx = new SyncFixture(Files.createTempDirectory("content").toFile());
        try {
            // The installed info.xml points at this fixture's port, so the version check reaches
            // its server.
            fx.install(fx.bundled());
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            // RoboMenu collects the items onCreateOptionsMenu adds, so they can be found by id.
            Menu menu = new RoboMenu(web);
            web.onCreateOptionsMenu(menu);

            assertTrue(web.onOptionsItemSelected(menu.findItem(R.id.action_reset)));
            assertEquals(web.getString(R.string.reset), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            assertTrue(web.onOptionsItemSelected(menu.findItem(R.id.action_update)));
            AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(web.getString(R.string.versioncheck_dialog_info), shadowOf(check).getMessage().toString());
            // Confirming starts the check off the main thread; await idles the main looper until
            // the server has logged a request carrying lsync.
            check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(SyncFixture.await(() -> fx.server.getRequests().stream().anyMatch(request -> request.getValue().containsKey("lsync"))));

            // With no active network the app counts as offline, and the same menu item then only
            // shows the no_internet toast.
            shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertTrue(web.onOptionsItemSelected(menu.findItem(R.id.action_update)));
            assertEquals(web.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        } finally {
            fx.server.stop();
        }
    }
}
