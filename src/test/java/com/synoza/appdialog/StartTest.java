package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.synoza.util.Config;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.AppLauncher;
import standin.host.Host;
import standin.server.SyncServer;

/** J1: the first start, from the launcher to the main screen, and the return from the background. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private SyncServer server;
    private Host host;

    /**
     * The stand-in server with the bundled content; the app started from the launcher until its main screen shows a page.
     * The storage permission is granted on the splash screen while its startup runs.
     */
    @Before
    public void start() throws Exception {
        server = new SyncServer(new File("src/main/assets/app"), SyncServer.DEFAULT_PORT);
        server.start();
        host = new Host();
        Activity splash = host.launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        splash.onRequestPermissionsResult(SplashScreenActivity.MY_GENERAL_PERMISSIONS, AppdialogApplication.RUNTIME_PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.settle(30000, () -> AppLauncher.pageOf(host.front()) != null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartDeploysTheBundledAppChecksTheVersionAndShowsTheStartPage() {
        assertEquals(WebViewActivity.class, host.front().getClass());
        assertEquals(app.getWebServer().getUrl() + "index.html", AppLauncher.pageOf(host.front()));
        File files = app.getOperationFileHelper().getFileFolder();
        assertTrue(new File(files, "index.html").exists() && new File(files, "internal.js").exists());
        assertEquals(1, app.getSyncState().getState());
    }

    @Test
    public void backFromTheBackgroundAfterTheSyncIntervalTheAppChecksTheVersionAgain() {
        assertTrue(host.settle(10000, () -> app.getApplicationState() == 0));
        host.home();
        host.settle(1000, () -> false);
        assertFalse(app.isInForeground());
        // the last sync was longer ago than the app's interval (4 hours without <autorefresh>)
        Config.getActivityPreferences(app).edit().putString("lastSync", "20000101000000").commit();
        int checks = server.getRequests().size();
        host.launch();
        assertTrue(host.settle(10000, () -> server.getRequests().stream().skip(checks).anyMatch(r -> r.getValue().containsKey("lsync"))));
        assertEquals(WebViewActivity.class, host.front().getClass());
        assertTrue(app.isInForeground());
    }
}
