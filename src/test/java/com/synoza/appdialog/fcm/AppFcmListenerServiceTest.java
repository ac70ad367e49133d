/*
 * Feeds pushes into AppFcmListenerService through Push.receive and checks what each leads to:
 * notifications, scripts and pages in the open main screen, or toasts. Process importance set
 * through the ActivityManager shadow decides whether the app counts as in the background. With the
 * main screen built and its page loaded, a foreground push acts inside the app instead of posting
 * a notification. Conversation pushes need the server that Push.startServer returns, and tearDown
 * stops it when a test has started one.
 */
package com.synoza.appdialog.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.SyncServer;

/** J15: a push reaching AppFcmListenerService, as a plain message and as a conversation. */
@RunWith(RobolectricTestRunner.class)
public class AppFcmListenerServiceTest {

    /**
     * The running Robolectric application, cast to reach the file helper and the local web
     * server's URL.
     */
    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    /**
     * Set only by the conversation test; the others leave it null.
     */
    private SyncServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void plainPushInTheBackgroundPostsANotificationThatOpensTheMainScreen() {
        // One process with cached importance makes the app count as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        Push.receive(Map.of("title", "News", "message", "A new article", "landingPage", "news.html"), "news");
        // The plain push's notification is looked up under AppFcmListenerService.notifyID_1.
        Notification shown = Push.notification(AppFcmListenerService.notifyID_1);
        assertEquals("A new article", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent of the notification's PendingIntent opens WebViewActivity and carries
        // the push's landingPage as an extra.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("news.html", open.getStringExtra("landingPage"));

        // without a collapse key each push keeps its own notification
        Push.receive(Map.of("title", "News", "message", "Another one"), null);
        assertEquals(2, Push.notificationCount());
    }

    @Test
    public void plainPushInTheForegroundRunsItsScriptLoadsItsPageAndShowsItsToast() throws Exception {
        File folder = app.getOperationFileHelper().getFileFolder();
        // Both pages must exist: index.html for the start and news.html for the push's
        // landingPageFG.
        Files.write(new File(folder, "index.html").toPath(), "<html></html>".getBytes());
        Files.write(new File(folder, "news.html").toPath(), "<html></html>".getBytes());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The page reports onload so the app treats it as ready to receive scripts.
        WebExtension.Port.connected.sendFromPage(new JSONObject("{\"command\":\"onload\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        // In the foreground, scriptFG is posted to the page, landingPageFG is loaded and alert
        // toast shows "title\nmessage" as a toast, with no notification.
        Push.receive(Map.of("title", "News", "message", "A new article", "alert", "toast",
                "scriptFG", "refresh()", "landingPageFG", "news.html"), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(WebExtension.Port.connected.posted.toString().contains("\"script\":\"refresh()\""));
        GeckoSession session = ((GeckoView) activity.findViewById(R.id.activity_main)).getSession();
        assertEquals(app.getWebServer().getUrl() + "news.html", session.getUri());
        assertEquals("News\nA new article", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Push.notificationCount());
    }

    @Test
    public void plainPushInTheForegroundWithoutTheMainScreenFallsBackToANotification() {
        // No main screen was built, so even in the foreground this push ends as one notification.
        Push.receive(Map.of("title", "News", "message", "A new article"), null);
        assertEquals(1, Push.notificationCount());
    }

    @Test
    public void conversationPushIsCheckedWithTheServerAndOffersReadAndReply() throws Exception {
        server = Push.startServer();
        // The same service instance is kept so a second message can reach it directly.
        AppFcmListenerService service = Push.receive(Map.of("conversation", "42", "sender", "Anna", "title", "Chat", "message", "Lunch?"), null);
        // a second conversation reaches the same service while the first one's check still runs
        service.onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .setData(Map.of("conversation", "43", "sender", "Ben", "title", "Chat", "message", "Coffee?")).build());

        // Each conversation's notification uses its conversation number as id; finding both shows
        // the second push was not lost while the first was checked.
        assertTrue(Push.await(() -> Push.notification(42) != null && Push.notification(43) != null));
        Notification shown = Push.notification(42);
        assertEquals("Lunch?", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The first action is read and the second is reply, whose RemoteInput result key is
        // key_text_reply.
        assertEquals(app.getString(R.string.read), shown.actions[0].title);
        assertEquals(app.getString(R.string.reply), shown.actions[1].title);
        assertEquals("key_text_reply", shown.actions[1].getRemoteInputs()[0].getResultKey());
    }
}
