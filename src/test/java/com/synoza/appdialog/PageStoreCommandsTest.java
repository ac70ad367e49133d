/*
 * Sends the page's store and query commands and compares every script the page ran, in order, with
 * the expected callbacks. The first test sets up all state first: an info.xml with uuid and user,
 * a push token through the FCM service, a file in the file folder, five bytes in the sync folder,
 * and a stored sync date and nonces. It stops the fixture's server itself, since the fixture is no
 * rule here. The second test starts from the shipped info.xml with the page offline and the push
 * state off.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;

import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.util.Config;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's key/value store and what it asks about the user, the device and the app's state. */
@RunWith(RobolectricTestRunner.class)
public class PageStoreCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds cb(JSON.stringify({name: value})), escaping quotes in the value and writing a JSON
     * null for a null value; for example answer("uuid", "device-1") gives
     * cb(JSON.stringify({"uuid":"device-1"})).
     */
    private static String answer(String name, String value) {
        return "cb(JSON.stringify({\"" + name + "\":" + (value == null ? "null" : "\"" + value.replace("\"", "\\\"") + "\"") + "}))";
    }

    @Test
    public void thePageKeepsItsValuesAndLearnsWhoAndWhereItIs() throws Exception {
        // The fixture is built by hand in a temporary folder, so the finally below must stop its
        // server.
        SyncFixture fx = new SyncFixture(tmp.newFolder());
        try {
            fx.install(fx.bundled().replace("</info>", "<uuid>device-1</uuid><user>Anna</user></info>"));
            Robolectric.setupService(AppFcmListenerService.class).onNewToken("token-1");
            SyncFixture.write(fx.folder, "file_plan.pdf", "%PDF");
            SyncFixture.write(fx.app.getOperationFileHelper().getSyncFolder(), "doc.txt", "12345");
            Config.getActivityPreferences(fx.app).edit().putString("lastSync", "20250101000000").putString("nonces", "n1;n2").commit();
            // After one nonce is used, getLastNonce answers n1, the first of the stored list.
            fx.app.useNonce();
            Page page = new Page();

            page.send("setValue", "{\"key\":\"a\",\"value\":\"1\"}");
            page.send("setValue", "{\"key\":\"b\",\"value\":\"2\"}");
            // Setting the string "null" removes b, so getValue for b answers an empty value rather
            // than a JSON null.
            page.send("setValue", "{\"key\":\"b\",\"value\":\"null\"}");
            page.send("getValue", "{\"key\":\"b\"}");
            // clearAllValues answers a bare cb(), and a read of a afterwards answers empty.
            page.send("clearAllValues", "{}");
            page.send("getValue", "{\"key\":\"a\"}");
            // Each of these commands answers one script, in this order, as listed in the expected
            // list.
            for (String command : new String[] {"getUuid", "getUser", "getLastNonce", "getOTP", "getAppState", "getContainerVersion",
                    "getFilesList", "getLastSyncDate", "getSyncFolderSize", "isOnline", "getIsAbleExactAlarms", "getPushState"}) {
                page.send(command, "{}");
            }
            page.send("isAppInstalled", "{\"packageName\":\"" + fx.app.getPackageName() + "\"}");
            page.send("isAppInstalled", "{\"packageName\":\"org.example.absent\"}");

            // The expected code is computed here with the same TOTP library, so it matches as long
            // as both fall in the same time step.
            String otp = String.valueOf(new GoogleAuthenticator().getTotpPassword("PW1GRWMBESIGHE6O"));
            // setValue answers nothing. The sync folder size is the five bytes of doc.txt, and the
            // exact-alarm answer is "N".
            assertEquals(Arrays.asList(answer("value", ""), "cb()", answer("value", ""),
                    answer("uuid", "device-1"), answer("user", "Anna"), answer("lastNonce", "n1"), answer("OTP", otp),
                    answer("appState", "fresh"), answer("containerVersion", "9.5"), answer("filesList", "[\"file_plan.pdf\"]"),
                    answer("lastSyncDate", "20250101000000"), answer("syncFolderSize", "5"), answer("isOnline", "Y"),
                    answer("isAbleExactAlarms", "N"), answer("pushState", "Y"), answer("isAppInstalled", "Y"),
                    answer("isAppInstalled", "N")), page.scripts());
            // Asking for the last sync date leaves the stored value unchanged.
            assertEquals("20250101000000", Config.getActivityPreferences(fx.app).getString("lastSync", null));
        } finally {
            fx.server.stop();
        }
    }

    @Test
    public void offlineThePageLearnsItAndGetsTheLastKnownPushState() throws Exception {
        // There is no fixture here, so the shipped info.xml is copied into the file folder to give
        // the page a configuration.
        SyncFixture.write(((AppdialogApplication) RuntimeEnvironment.getApplication()).getOperationFileHelper().getFileFolder(), "info.xml", SyncFixture.read(new File("src/main/assets/app/info.xml")));
        Page page = new Page();
        // The push state is stored as off and the page is put offline before the questions are
        // asked.
        FcmRegisterManager.setFcmState(page.activity, false);
        page.online(false);

        page.send("isOnline", "{}");
        page.send("getAppState", "{}");
        page.send("getPushState", "{}");

        assertEquals(Arrays.asList(answer("isOnline", "N"), answer("appState", "offline"), answer("pushState", "N")), page.scripts());
    }
}
