package com.synoza.appdialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a queue of scheduled notifications as a JSON array in the activity preferences under
 * "scheduledNotifications", and points one system alarm at the earliest entry.
 */
public class AlarmHelper {
    private Context context;

    public AlarmHelper(Context appContext) {
        context = appContext;
    }

    /**
     * Upserts by id. Datetimes are "yyyyMMddHHmmss" strings, so plain string comparison orders
     * them by time, e.g. "20240101093000" sorts before "20240101100000". The frequency argument is
     * not stored.
     */
    public void addOrUpdateScheduledNotification(String id, String title, String text, String landingPage, String datetime, String frequency) {
        SharedPreferences sharedPref = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPref.getString("scheduledNotifications", "[]");
        boolean found = false;
        String earliestExecutionDateString = null;
        try {
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            // The format has fixed-width fields, so timestamps built from it compare by string
            // order.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            // Entries dated earlier than this moment get pruned during the same pass over the
            // array.
            String timeStampNow = fmt.format(Calendar.getInstance().getTime());
            // find whether the notification to add/replace already exists in case of update
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; --i) {
                JSONObject scheduledNotification = scheduledNotificationsJSON.getJSONObject(i);
                String scheduledNotificationStringId = scheduledNotification.getString("id");
                // Every entry with a matching id gets rewritten, so duplicate ids already in the
                // queue stay duplicates.
                if (scheduledNotificationStringId.equals(id)) {
                    found = true;
                    // update the notification
                    scheduledNotification.put("id", id);
                    scheduledNotification.put("title", title);
                    scheduledNotification.put("text", text);
                    scheduledNotification.put("landingPage", landingPage);
                    scheduledNotification.put("datetime", datetime);
                } else {
                    String scheduledNotificationStringDatetime = scheduledNotification.getString("datetime");
                    // A timestamp equal to now is not below it, so that entry is kept.
                    if (scheduledNotificationStringDatetime.compareTo(timeStampNow) < 0) {
                        // past notifications are automatically removed as we iterate over the list anyway...
                        scheduledNotificationsJSON.remove(i);
                        // a pruned entry must not become the earliest time
                        continue;
                    }
                }
                // Because the loop runs backwards, a remove(i) leaves the indices below i
                // unaffected.
                if ((earliestExecutionDateString == null) || (scheduledNotification.getString("datetime").compareTo(earliestExecutionDateString) < 0)) {
                    earliestExecutionDateString = scheduledNotification.getString("datetime");
                }
            }
            // A new entry is appended last. The earliest-time check that follows covers it,
            // because the loop never saw it.
            if (!found) {
                // add a non-existing (new) notification
                JSONObject scheduledNotification = new JSONObject();
                scheduledNotification.put("id", id);
                scheduledNotification.put("title", title);
                scheduledNotification.put("text", text);
                scheduledNotification.put("landingPage", landingPage);
                scheduledNotification.put("datetime", datetime);
                scheduledNotificationsJSON.put(scheduledNotification);
                if ((earliestExecutionDateString == null) || (datetime.compareTo(earliestExecutionDateString) < 0)) {
                    earliestExecutionDateString = datetime;
                }
            }
            // apply() writes asynchronously. A read in the same process sees the new value, but
            // the disk write may finish later.
            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            preferencesEditor.putString("scheduledNotifications", scheduledNotificationsJSON.toString());
            preferencesEditor.apply();
        } catch (JSONException e) {
            // Malformed stored JSON or an entry without "id" or "datetime" surfaces here as an
            // unchecked failure.
            throw new RuntimeException(e);
        }
        // A null earliest time means the queue was empty and the new entry also yielded none, so
        // the existing alarm is left unchanged.
        if (earliestExecutionDateString != null) {
            // there are scheduled notifications: use them as alarms

            // Create an Intent and set the class which will execute when Alarm triggers, here we have
            // given AlarmReceiver in the Intent, the onReceive() method of this class will execute when
            // Alarm goes off
            Intent intentAlarm = new Intent(context, AlarmReceiver.class);
            // Create a PendingIntent and attach with Intent to make a delay as per specified DateTime
            PendingIntent contentIntentAlarm = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Get the AlarmManager system service
            // Set the service as Context.ALARM_SERVICE because we are creating an alarm
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Set the date for displaying the notification
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date startDate;
            try {
                // An unparsable datetime string returns here after the queue has already been
                // saved, so no alarm is set.
                startDate = sdf.parse(earliestExecutionDateString);
            } catch (ParseException e) {
                Log.v("Exception", e.getLocalizedMessage());
                return;
            }
            // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze. Older
            // versions use a zero-length window so delivery stays exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startDate.getTime(), contentIntentAlarm);
            } else {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, startDate.getTime(), 0, contentIntentAlarm);
            }
        }
    }

    /**
     * Splits the queue at the current moment. It returns entries whose time is at or before now,
     * and keeps later ones. Each call is made from a receiver, so one alarm pays out everything
     * that has come due.
     */
    public JSONArray getAndRemoveDueNotifications() {
        SharedPreferences sharedPref = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPref.getString("scheduledNotifications", "[]");
        try {
            // Both arrays are parsed from the same string, so index i refers to the same entry in
            // each. Iterating backwards keeps the indices aligned while entries are removed from
            // both.
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            // notifications that are not yet due stay in the queue
            JSONArray remainingNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeStampNow = fmt.format(Calendar.getInstance().getTime());
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; --i) {
                JSONObject scheduledNotification = scheduledNotificationsJSON.getJSONObject(i);
                String scheduledNotificationStringDatetime = scheduledNotification.getString("datetime");
                // The comparison is strictly greater, so an entry stamped exactly now counts as
                // due.
                if (scheduledNotificationStringDatetime.compareTo(timeStampNow) > 0) {
                    // this notification is for the future: keep it in the queue, but don't return it
                    scheduledNotificationsJSON.remove(i);
                } else {
                    // this notification is due: remove it from the queue and return it
                    remainingNotificationsJSON.remove(i);
                }
            }
            // Overwrites the queue with whatever read-then-write this call did. A concurrent
            // addOrUpdateScheduledNotification could be lost between the read and the apply().
            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            preferencesEditor.putString("scheduledNotifications", remainingNotificationsJSON.toString());
            // ideally wrap the whole thing in a DB transaction...
            preferencesEditor.apply();
            return scheduledNotificationsJSON;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-arms the single alarm for the earliest stored time without touching the queue. If the
     * queue is empty, no alarm is set.
     */
    public void reschedule() {
        SharedPreferences sharedPref = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPref.getString("scheduledNotifications", "[]");
        String earliestExecutionDateString = null;
        try {
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; --i) {
                JSONObject scheduledNotification = scheduledNotificationsJSON.getJSONObject(i);
                if ((earliestExecutionDateString == null) || (scheduledNotification.getString("datetime").compareTo(earliestExecutionDateString) < 0)) {
                    earliestExecutionDateString = scheduledNotification.getString("datetime");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (earliestExecutionDateString != null) {
            // there are scheduled notifications: use them as alarms

            // Create an Intent and set the class which will execute when Alarm triggers, here we have
            // given AlarmReceiver in the Intent, the onReceive() method of this class will execute when
            // Alarm goes off
            Intent intentAlarm = new Intent(context, AlarmReceiver.class);
            // Create a PendingIntent and attach with Intent to make a delay as per specified DateTime
            PendingIntent contentIntentAlarm = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Get the AlarmManager system service
            // Set the service as Context.ALARM_SERVICE because we are creating an alarm
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // as WebViewActivity.cancelNotification: without the exact alarm permission (API 31+) setExact... throws
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return;
            // Set the date for displaying the notification
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date startDate;
            try {
                startDate = sdf.parse(earliestExecutionDateString);
            } catch (ParseException e) {
                Log.v("Exception", e.getLocalizedMessage());
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startDate.getTime(), contentIntentAlarm);
            } else {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, startDate.getTime(), 0, contentIntentAlarm);
            }
        }
    }

    /**
     * Removes every entry with this id but does not re-arm the alarm. An alarm already set for the
     * removed entry can still fire and will then find nothing due.
     */
    public void removeNotification(String id) {
        SharedPreferences sharedPref = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPref.getString("scheduledNotifications", "[]");
        try {
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; --i) {
                JSONObject scheduledNotification = scheduledNotificationsJSON.getJSONObject(i);
                String scheduledNotificationStringId = scheduledNotification.getString("id");
                if (scheduledNotificationStringId.equals(id)) {
                    // remove the notification from the queue
                    scheduledNotificationsJSON.remove(i);
                }

            }
            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            preferencesEditor.putString("scheduledNotifications", scheduledNotificationsJSON.toString());
            preferencesEditor.apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
