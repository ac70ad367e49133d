/*
 * Shows every queued reminder that came due while the device was off as a "missed" notification,
 * then re-arms the alarm for the rest. The queue lives in the preferences that AlarmHelper
 * manages. getAndRemoveDueNotifications takes due entries out of it before they are shown, so
 * reschedule has to run afterwards to aim the alarm at the earliest remaining entry.
 */
package com.synoza.appdialog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    public static final int notifyID_1 = 9011;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmHelper alarmHelper = new AlarmHelper(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "default_channel_id";
            AppdialogApplication applicationContext = ((AppdialogApplication) context.getApplicationContext());
            int notifyIcon;
            // Uses the same channel id and name as AlarmReceiver, so both post into one channel;
            // on API 26+ the channel must exist before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Reminders";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }
            // check if there is a dedicated icon available to be used in status bar
            int iconResourceId = applicationContext.getResources().getIdentifier("noti_icon", "mipmap", applicationContext.getPackageName());
            if (iconResourceId > 0) {
                notifyIcon = iconResourceId;
            } else {
                notifyIcon = R.mipmap.icon;
            }

            JSONArray dueScheduledNotifications = alarmHelper.getAndRemoveDueNotifications();
            for (int i = 0; i < dueScheduledNotifications.length(); ++i) {
                try {
                    JSONObject scheduledNotification = dueScheduledNotifications.getJSONObject(i);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(notifyIcon)
                            .setContentTitle(applicationContext.getResources().getString(R.string.missed_notification) + ": " + scheduledNotification.getString("title"))
                            .setContentText(scheduledNotification.getString("text"))
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND);
                    Notification notification = notificationBuilder.build();

                    // Ids start at 1001 as in AlarmReceiver, so a notification with the same index
                    // replaces one already showing.
                    notificationManager.notify(i + 1001, notification);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            alarmHelper.reschedule();
        }
    }
}
