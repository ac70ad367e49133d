/*
 * Drives the JavaScript bridge's public calls directly on the instance the main screen created,
 * which is read from WebViewActivity through reflection. Permission prompts are answered through
 * Robolectric's activity shadow, and dialogs and toasts are read through their shadows. Results
 * the bridge sends back to the page are read with page.scripts(). The app id test runs against a
 * sync fixture's server and info file, the push test against a push server, and each stops its
 * server in a finally block.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.appdialog.fcm.Push;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.SyncServer;

/** The bridge's public calls that the page's messages do not reach, called on the bridge the main screen made. */
@RunWith(RobolectricTestRunner.class)
public class BridgePublicCallsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();

    /** The bridge that the main screen hands the page's messages to. */
    private static WebViewJavaScriptInterface bridgeOf(Page page) throws Exception {
        // The field is private, so reflection is how the test reaches the bridge the activity
        // actually uses.
        Field bridge = WebViewActivity.class.getDeclaredField("webViewJavaScriptInterface");
        bridge.setAccessible(true);
        return (WebViewJavaScriptInterface) bridge.get(page.activity);
    }

    /** Answers the last permission request of the main screen, as the user does. */
    private static void answer(Page page, String permission, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // Fails the test unless exactly this one permission was the last one asked for.
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        if (grant) {
            // A denial grants nothing; a grant has to happen before the result callback, so any
            // check made inside the callback sees the permission.
            shadowOf(page.activity.getApplication()).grantPermissions(permission);
        }
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling runs main-thread work posted by the result handler, such as the script sent to
        // the page, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsNeedsThePermissionThatThePageAsksFor() throws Exception {
        Page page = new Page();
        WebViewJavaScriptInterface bridge = bridgeOf(page);
        // Without SEND_SMS, the bridge returns "N" and shows the failure toast with the number
        // filled in.
        assertEquals("N", bridge.sendSMS("+49301234", "Running late"));
        assertEquals(String.format(app.getString(R.string.sms_failure), "+49301234"), ShadowToast.getTextOfLatestToast());

        bridge.isSMSAllowed("smsAllowed");
        answer(page, Manifest.permission.SEND_SMS, true);
        // Once the permission is granted, the bridge calls the page's named function with true.
        assertEquals(Collections.singletonList("smsAllowed(true)"), page.scripts());
        // reading the number needs a permission the app does not hold; asking must not fail
        bridge.getPhoneNo("phoneNo");
    }

    @Test
    public void theRecordingPermissionIsExplainedAskedForAndAnswered() throws Exception {
        Page page = new Page();
        WebViewJavaScriptInterface bridge = bridgeOf(page);
        bridge.getRecordingPermission("recording");
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The bridge first shows a rationale dialog, and its positive button leads on to the
        // system prompt.
        assertEquals(app.getString(R.string.recording_permission_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(page, Manifest.permission.RECORD_AUDIO, false);
        // The denial reaches the page as a JSON string argument with recordingPermission set to N.
        assertEquals(Collections.singletonList("recording('{\"recordingPermission\":\"N\"}')"), page.scripts());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.getRecordingPermission("recording");
        // Once the permission is held, the next request answers Y without the test answering any
        // prompt.
        assertEquals(Collections.singletonList("recording('{\"recordingPermission\":\"Y\"}')"), page.scripts());
    }

    @Test
    public void theAppIdDialogChangesTheAppAndSyncsAgain() throws Exception {
        SyncFixture fx = new SyncFixture(tmp.newFolder());
        try {
            // The bundled content is installed first, so the app has an app id and an info file to
            // change.
            fx.install(fx.bundled());
            WebViewJavaScriptInterface bridge = bridgeOf(new Page());
            bridge.config();
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText appId = dialog.findViewById(R.id.demo_setting_appid);
            // The dialog opens prefilled with the current app id.
            assertEquals(bridge.getAppID(), appId.getText().toString());
            appId.setText("demo-2");
            dialog.findViewById(R.id.demosaveButton).performClick();

            String info = SyncFixture.read(new File(fx.folder, "info.xml"));
            // Saving writes the new app id into info.xml and resets full and date to 0, which is
            // why the following check asks from the start.
            assertTrue(info, info.contains("<app>demo-2</app>") && info.contains("<full>0</full>") && info.contains("<date>0</date>"));
            assertTrue(ShadowToast.showedToast(app.getString(R.string.demo_setting_appid_changed)));
            // The dialog closes, and the connecting message is the latest toast, so the change
            // toast came before it.
            assertFalse(dialog.isShowing());
            assertEquals(app.getString(R.string.connect_server), ShadowToast.getTextOfLatestToast());
            // the version check that follows asks for the new app from its start
            assertTrue(SyncFixture.await(() -> fx.server.getRequests().stream().map(Map.Entry::getValue).anyMatch(request -> request.containsKey("lsync")
                    && request.get("app").get(0).equals("demo-2") && request.get("lsync").get(0).equals("0"))));
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running for
            // later tests.
            fx.server.stop();
        }
    }

    @Test
    public void pushIsSwitchedOnTheServerOnceTheAppHasAToken() throws Exception {
        SyncServer server = Push.startServer();
        try {
            Page page = new Page();
            WebViewJavaScriptInterface bridge = bridgeOf(page);
            // Before any token exists, deactive returns 2 and shows the not-available toast.
            assertEquals(2, bridge.deactive());
            assertEquals(app.getString(R.string.fcm_not_available), ShadowToast.getTextOfLatestToast());

            // Delivering a token through the listener service lets the calls go through; after it,
            // deactive returns 1 and turns the stored state off.
            Robolectric.setupService(AppFcmListenerService.class).onNewToken("token-1");
            assertEquals(1, bridge.deactive());
            assertEquals(app.getString(R.string.gcm_message_deactive), ShadowToast.getTextOfLatestToast());
            assertFalse(FcmRegisterManager.getFcmState(app));
            assertEquals(1, bridge.active());
            assertEquals(app.getString(R.string.gcm_message_active), ShadowToast.getTextOfLatestToast());
            assertTrue(FcmRegisterManager.getFcmState(app));

            bridge.gcmsetting();
            Switch push = ShadowDialog.getLatestDialog().findViewById(R.id.gcm_msg_on);
            // The switch in the settings dialog starts checked because active just turned the
            // state on.
            assertTrue(push.isChecked());
            push.performClick();
            assertEquals("ff", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
