/*
 * Sends the page's notification commands and checks the results through the notification manager,
 * the activity's permission requests and the activity preferences. A shown notification is checked
 * for its text, its channel and the sticky flag. The test then starts the notification's content
 * intent through the same Host that started the main screen, and waits for the landing page. The
 * permission test checks the request and answer round trip for notifications, and the settings
 * screen for exact alarms. Scheduled reminders are read from the "scheduledNotifications"
 * preference queue, which deleteNotification empties.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

import com.synoza.util.Config;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.host.Host;

/** The page's local notifications and the permissions they need. */
@RunWith(RobolectricTestRunner.class)
public class PageNotificationCommandsTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void aNotificationFromThePageOpensItsLandingPageUntilThePageRemovesIt() throws Exception {
        SyncFixture.write(app.getOperationFileHelper().getFileFolder(), "news.html", "<html>news</html>");
        Host host = new Host();
        // The main screen is started through the Host, so the notification's intent can later
        // reach that same screen.
        Page page = new Page((WebViewActivity) host.start(new Intent(app, WebViewActivity.class)));
        page.send("showNotification", "{\"id\":7,\"sticky\":true,\"title\":\"Shift\",\"text\":\"Starts at 8\",\"landingPage\":\"news.html\","
                + "\"timeoutMs\":60000,\"channelId\":\"status\",\"channelName\":\"Status\"}");

        Notification shown = notifications.getNotification(7);
        assertEquals("Shift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts at 8", shown.extras.getString(Notification.EXTRA_TEXT));
        // The page's channelId and channelName create a channel at IMPORTANCE_LOW.
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class).getNotificationChannel("status").getImportance());
        assertEquals("status", shown.getChannelId());
        // "sticky": true shows up as FLAG_ONGOING_EVENT.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Starts the intent saved in the content PendingIntent, as a tap would; settle waits up to
        // 5000 for the page to reach news.html.
        host.start(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(host.settle(5000, () -> page.uri().endsWith("/news.html")));

        page.send("removeNotification", "{\"id\":7}");
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void thePageAsksForPermissionsAndLearnsTheAnswer() throws Exception {
        Page page = new Page();
        page.send("checkNotificationPermission", "{}");
        page.send("requestNotificationPermission", "{}");
        // The request asks for POST_NOTIFICATIONS alone.
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // The test grants the permission and delivers the result to the activity itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        page.send("checkNotificationPermission", "{}");
        // The page hears "N" before the grant, then the request's answer as a single-quoted JSON
        // string, then "Y" from the second check.
        assertEquals(Arrays.asList("cb(JSON.stringify({\"permission\":\"N\"}))", "cb('{\"permission\":\"Y\"}')",
                "cb(JSON.stringify({\"permission\":\"Y\"}))"), page.scripts());

        page.send("requestExactAlarmPermission", "{}");
        // The exact-alarm request opens the system settings screen for scheduling exact alarms
        // instead of asking at runtime.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void remindersOfThePageReachTheAlarmQueueAndLeaveIt() throws Exception {
        // Lets the exact-alarm check pass, so scheduling goes ahead.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Registers the androidx startup provider under the app's authority, so the initializers
        // the app declares there run in the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synoza.appdialog.androidx-startup");
        Page page = new Page();
        page.send("scheduleNotification", "{\"id\":\"9\",\"title\":\"Shift\",\"body\":\"Starts at 8\",\"datetime\":\"20990101T0800\",\"frequency\":\"none\"}");
        String queue = Config.getActivityPreferences(app).getString("scheduledNotifications", "[]");
        // The datetime "20990101T0800" is stored expanded to "20990101080000"; the year 2099 keeps
        // the reminder from coming due during the test.
        assertTrue(queue, queue.contains("\"9\"") && queue.contains("Starts at 8") && queue.contains("20990101080000"));

        page.send("deleteNotification", "{\"id\":\"9\"}");
        // Deleting by the same string id returns the queue to an empty JSON array.
        assertEquals("[]", Config.getActivityPreferences(app).getString("scheduledNotifications", "[]"));
    }
}
