/*
 * Schedules reminders through the page's activity and checks when and how they are shown: by exact
 * alarm, by a WorkManager worker when exact alarms are not allowed, after boot, and on cancelling.
 * The queue of pending reminders is a JSON array in the activity preferences, and the next exact
 * alarm is read from Robolectric's alarm queue. setUp starts the WorkManager initializer, builds
 * the activity and allows exact alarms; tests that need the worker turn them off. fireAlarm stands
 * for the system firing the earliest alarm.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.synoza.util.Config;
import com.synoza.util.NotificationHandler;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Reminders scheduled from the page (JS scheduleNotification / deleteNotification), boot re-arm. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private WebViewActivity web;
    // Robolectric keeps one alarm queue per context: here the page's activity sets the alarm and the
    // receivers of its PendingIntent re-arm it.
    private ShadowAlarmManager webAlarms;

    @Before
    public void setUp() {
        // Robolectric installs no manifest provider: start the one that initialises WorkManager, as the system does
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synoza.appdialog.androidx-startup");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webAlarms = shadowOf((AlarmManager) web.getSystemService(Context.ALARM_SERVICE));
        // Exact alarms are allowed by default; tests that need the worker path switch this off
        // themselves.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * The page's datetime format, to the second in the local zone, so milliseconds are lost.
     */
    private static String at(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }

    /** Fires the page's alarm, as the system does at its time. */
    private void fireAlarm() {
        // Fires the earliest scheduled alarm, then runs the main looper so the receiver's work
        // completes.
        webAlarms.fireAlarm(webAlarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedQueue() {
        // The queue defaults to an empty JSON array when nothing is stored.
        return Config.getActivityPreferences(app).getString("scheduledNotifications", "[]");
    }

    @Test
    public void exactReminderShowsItsLandingPageAndRearmsForTheNext() throws Exception {
        long soon = System.currentTimeMillis() + 1000;
        web.scheduleNotification("1", "Soon", "first", "news.html", at(soon), "none");
        web.scheduleNotification("2", "Later", "second", null, at(soon + HOUR), "none");
        // Ten more reminders share the first one's time, so one firing must show them all.
        for (int id = 1002; id <= 1011; id++) {
            web.scheduleNotification("" + id, "Also soon", "more", id + ".html", at(soon), "none");
        }
        // The alarm time is soon cut to whole seconds, since the format drops milliseconds:
        // 12:00:00.700 is armed at 12:00:00.000.
        assertEquals(soon / 1000 * 1000, webAlarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Sleeps until a full second after soon's second has begun, so every reminder due at soon
        // is past when the alarm fires.
        Thread.sleep(soon / 1000 * 1000 + 1000 - System.currentTimeMillis());
        fireAlarm();

        // The reminder with id 1 is found under notification id 1001, while ids 1002 to 1011 keep
        // their own.
        Notification shown = notifications.getNotification(1001);
        assertEquals("Soon", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("news.html", tap.getStringExtra("landingPage"));
        // shown together, each still opens its own page
        for (int id = 1002; id <= 1011; id++) {
            assertEquals(id + ".html", shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent().getStringExtra("landingPage"));
        }
        // Only the eleven due reminders are shown; the alarm is re-armed for the one an hour
        // later.
        assertEquals(11, notifications.size());
        assertEquals((soon + HOUR) / 1000 * 1000, webAlarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void reminderInThePastIsShownAtOnce() {
        long past = System.currentTimeMillis() - HOUR;
        // A datetime to the minute in yyyyMMdd'T'HHmm form is accepted; being in the past, it is
        // armed at or before now.
        web.scheduleNotification("3", "Missed", "text", "", at(past).substring(0, 8) + "T" + at(past).substring(8, 12), "none");
        assertTrue(webAlarms.peekNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis());

        fireAlarm();

        assertEquals("Missed", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        // After it is shown, the queue is empty and no alarm remains.
        assertEquals("[]", storedQueue());
        assertNull(webAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootShowsMissedRemindersAndRearmsTheRest() {
        long later = System.currentTimeMillis() + HOUR;
        // The queue is written directly: one reminder an hour past and one an hour ahead.
        Config.getActivityPreferences(app).edit().putString("scheduledNotifications",
                "[{\"id\":\"4\",\"title\":\"Missed\",\"text\":\"t\",\"landingPage\":\"\",\"datetime\":\"" + at(later - 2 * HOUR) + "\"},"
                        + "{\"id\":\"5\",\"title\":\"Later\",\"text\":\"t\",\"landingPage\":\"\",\"datetime\":\"" + at(later) + "\"}]").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The missed one is shown with a German prefix on its title, and it alone is shown.
        assertEquals("Verpasste Erinnerung: Missed", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notifications.size());
        // The boot receiver re-arms on the application's alarm manager, so this queue, not the
        // activity's, holds the alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(later / 1000 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(storedQueue().contains("\"5\"") && !storedQueue().contains("\"4\""));
    }

    @Test
    public void withoutExactAlarmsTheWorkerShowsTheReminderWhenItsDelayIsOver() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        web.scheduleNotification("6", "Worker", "text", "news.html", at(System.currentTimeMillis() + 2000), "none");
        // Without exact alarms no alarm is set; work tagged with the reminder's id is enqueued
        // instead.
        assertNull(webAlarms.peekNextScheduledAlarm());
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosByTag("6").get().get(0).getState());

        // WorkManager times the delay by the wall clock and posts it to the main looper
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            // Up to 100 rounds of 100 ms, about 10 s, for the two-second delay to pass.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        // The worker's notification must get a non-zero id.
        assertNotEquals(0, shown[0].getId());
        assertEquals("Worker", shown[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("news.html", shadowOf(shown[0].getNotification().contentIntent).getSavedIntent().getStringExtra("landingPage"));
    }

    @Test
    public void deleteNotificationCancelsTheAlarmEntryAndTheWork() throws Exception {
        long later = System.currentTimeMillis() + HOUR;
        // Reminder 7 is scheduled first as work and then again as an exact alarm, so cancelling
        // must undo both.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        web.scheduleNotification("7", "Work", "text", null, at(later), "none");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        web.scheduleNotification("7", "Alarm", "text", null, at(later), "none");
        web.scheduleNotification("8", "Other", "text", null, at(later + HOUR), "none");

        web.cancelNotification("7");

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("7").get();
        // Cancelling 7 cancels its work, removes it from the queue and leaves reminder 8's time as
        // the next alarm.
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        assertTrue(storedQueue().contains("\"8\"") && !storedQueue().contains("\"7\""));
        assertEquals((later + HOUR) / 1000 * 1000, webAlarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aDailyReminderIsCancelledByItsTag() throws Exception {
        NotificationHandler.scheduleDailyReminder(HOUR, new Data.Builder().putString("title", "Daily").build(), "9");
        // Cancelling by the same tag cancels the daily reminder's work.
        NotificationHandler.cancelReminder("9");
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosByTag("9").get().get(0).getState());
    }
}
