/*
 * Drives a Page through commands outside the store, server calls and sync files. It covers a crash
 * report and the push token reaching the fixture's HTTP server, a meeting link, the app settings
 * screen, chat events over the socket, resuming a paused lazy load, NFC on a device without it,
 * and the location permission flow. setUp points the bundled configuration at that server and
 * gives the device a uuid, then sends onload so each test starts on a loaded page. Background
 * effects are polled with await; dialogs and permission results are driven by hand through
 * Robolectric shadows.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.SyncFixture.await;
import static com.synoza.appdialog.SyncFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.util.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The page's other commands: crash logs, the chat channel, video meetings, settings, lazy loading, location and NFC. */
@RunWith(RobolectricTestRunner.class)
public class PageOtherCommandsTest {

    /**
     * As a JUnit rule the fixture wraps each test, and the tests reach its app, server and folders
     * through this field.
     */
    @Rule
    public final SyncFixture fx = new SyncFixture();
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The bundled info names a fixed port; swapping in the server's real socket port sends the
        // app's requests there. The added uuid is the device-1 that the share request and the chat
        // event carry later.
        fx.install(fx.bundled().replace("127.0.0.1:18081", "127.0.0.1:" + fx.server.getSocketPort())
                .replace("</info>", "<uuid>device-1</uuid></info>"));
        page = new Page();
        // onload comes first so that every later command reaches a page that counts as loaded.
        page.send("onload", "{}");
    }

    @Test
    public void crashLogsAndTheTokenReachTheServerAndMeetingsAndSettingsOpen() throws Exception {
        page.send("crashlog", "{\"type\":\"js\",\"message\":\"boom\"}");
        // The crash log is sent in the background. The server records it as the type's label
        // followed by a newline and the message, so the text is polled for.
        assertTrue(await(() -> fx.server.getCrashLogs().contains("js failure:\nboom")));

        // The token must be set before requestToken, or there is nothing to register; the state
        // for this device and token pair turns to "Y" once the server accepts it.
        fx.app.setTokenFCM("token-9"); // as Firebase hands it over
        page.send("requestToken", "{}");
        assertTrue(await(() -> "Y".equals(FcmRegisterManager.getActiveState(fx.app, "device-1", "token-9"))));
        // Of all requests the server recorded, the first whose method is share is the token
        // registration; it must carry the OS version constant and the default locale's language.
        Map<String, List<String>> share = fx.server.getRequests().stream().map(Map.Entry::getValue)
                .filter(request -> Arrays.asList("share").equals(request.get("method"))).findFirst().get();
        assertEquals(Arrays.asList(Config.VALUE_OS_VERSION, Locale.getDefault().getLanguage()), Arrays.asList(share.get("os_version").get(0), share.get("os_lang").get(0)));

        page.send("openVideoMeeting", "{\"serverURL\":\"meet.example\",\"room\":\"Team A\",\"userName\":\"Anna\",\"startAudioOnly\":true,\"token\":\"t1\"}");
        // The meeting parameters become a URI: the space in the room name is encoded as '+', the
        // token goes in the jwt query, and the quoted display name (%22) and the audio-only flag
        // go in the fragment.
        assertEquals("appdialogconnect://meet.example/Team+A?jwt=t1#userInfo.displayName=%22Anna%22&config.startAudioOnly=true",
                shadowOf(fx.app).getNextStartedActivity().getDataString());

        page.send("showAppSettings", "{}");
        // The settings command opens the system's details screen for this very package.
        Intent settings = shadowOf(fx.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + fx.app.getPackageName(), settings.getDataString());
    }

    @Test
    public void chatMessagesReachThePage() throws Exception {
        page.send("connectWebSocket", "{\"domain\":\"employee\"}");
        // The script the page is expected to run: webSocketEvent, guarded by a window check, with
        // the conversation, the message and this device's uuid.
        String event = "if (window.webSocketEvent) {webSocketEvent({\"conversation\":\"3\",\"message\":\"Hi\",\"uuid\":\"device-1\"})}";
        // The socket connects in the background: the page replies in the conversation until its reply comes back on it.
        JSONObject reply = new JSONObject("{\"command\":\"callServer\",\"params\":{\"params\":"
                + JSONObject.quote("{\"action\":\"conversation/reply\",\"conversation\":\"3\",\"message\":\"Hi\"}") + "}}");
        page.port.sendFromPage(reply);
        assertTrue(await(() -> {
            boolean arrived = page.posted(event);
            // When the reply's answer has hidden the loading indicator but no event has arrived,
            // the socket was not yet connected, so the reply is sent again. Removing the seen
            // entry lets the next answer be told apart from this one.
            if (!arrived && page.seen.remove("if (window.hideLoading) {hideLoading();}")) {
                page.port.sendFromPage(reply);
            }
            return arrived;
        }));
    }

    @Test
    public void lazyLoadingPausedByThePageLoadsEveryFileWhenResumed() throws Exception {
        write(fx.content, "a.txt", "A");
        write(fx.content, "b.txt", "B");
        // The sync list names both content files; readSyncList loads it so the lazy load has these
        // two to fetch.
        write(fx.folder, "files.txt", "a.txt\nb.txt\n");
        fx.app.getOperationFileHelper().readSyncList();

        page.send("cancelLazyLoad", "{}");
        // Cancelling hides the notification at once, so no await is needed.
        assertTrue(page.posted("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}"));
        fx.app.lazyLoad(); // as at the end of an update
        // Only after resuming are both files fetched, in the background, hence the polling for
        // both.
        page.send("resumeLazyLoad", "{}");
        assertTrue(await(() -> new File(fx.folder, "a.txt").exists() && new File(fx.folder, "b.txt").exists()));
    }

    @Test
    public void theNfcReaderIsLeftAloneOnADeviceWithoutNfc() throws Exception {
        // The flag is set before the Page is built so that its activity finds no NFC adapter; both
        // commands must then leave the activity running.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Page noNfc = new Page();
        noNfc.send("startNFCReader", "{\"hook\":\"onTag\"}");
        noNfc.send("stopNFCReader", "{}");
        assertFalse(noNfc.activity.isFinishing());
    }

    @Test
    public void locationIsAskedForOnceAndARefusalIsKept() throws Exception {
        page.send("getIsAbleToLocate", "{}");
        // The first ask shows a dialog; confirming it leads to the permission request once the
        // main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result is answered with isAbleToLocate "N".
        page.activity.onRequestPermissionsResult(WebViewActivity.MY_LOCATION_PERMISSIONS,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(page.posted("cb('{\"isAbleToLocate\":\"N\"}')"));

        // With dialogs reset and seen cleared, a second ask shows no new dialog, because the
        // refusal is kept, and it answers "N" again.
        ShadowDialog.reset();
        page.seen.clear();
        page.send("getIsAbleToLocate", "{}");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(page.posted("cb('{\"isAbleToLocate\":\"N\"}')"));

        // Once both location permissions are granted, the same command answers "Y" without asking.
        shadowOf(fx.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        page.send("getIsAbleToLocate", "{}");
        assertTrue(page.posted("cb('{\"isAbleToLocate\":\"Y\"}')"));

        // getLocationData's request reaches Play services, which this host has not; the manifest satisfies them
        Task<Location> last = LocationServices.getFusedLocationProviderClient(page.activity).getLastLocation();
        assertTrue(await(last::isComplete));
        // The message gives the exception's text if the task ended some other way.
        assertTrue(String.valueOf(last.getException()), last.getException() instanceof ApiException);
    }
}
