package com.synoza.appdialog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This id has to match BootReceiver's channel, so both post to the same "Reminders"
        // channel.
        String CHANNEL_ID = "default_channel_id";
        AppdialogApplication applicationContext = ((AppdialogApplication) context.getApplicationContext());

        int notifyIcon;
        // check if there is a dedicated icon available to be used in status bar
        int iconResourceId = applicationContext.getResources().getIdentifier("noti_icon", "mipmap", applicationContext.getPackageName());
        if (iconResourceId > 0) {
            notifyIcon = iconResourceId;
        } else {
            notifyIcon = R.mipmap.icon;
        }

        // Channels exist only from API 26. Recreating an existing channel with the same id is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Reminders";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);

        }
        AlarmHelper alarmHelper = new AlarmHelper(context);
        // Reading the due entries also removes them from the stored queue. If posting later fails,
        // they are not retried.
        JSONArray dueScheduledNotifications = alarmHelper.getAndRemoveDueNotifications();
        for (int i = 0; i < dueScheduledNotifications.length(); ++i) {
            try {
                JSONObject scheduledNotification = dueScheduledNotifications.getJSONObject(i);
                Intent notifyIntent = new Intent(context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("landingPage", scheduledNotification.optString("landingPage"));
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A unique action keeps otherwise equal intents from being treated as the same
                // PendingIntent. The index keeps it unique within a batch built in one millisecond.
                notifyIntent.setAction(Long.toString(System.currentTimeMillis()) + "_" + i);
                notifyIntent.putExtras(bundle);
                // Masking keeps the low 28 bits, so the value fits in a non-negative int. Two
                // notifications built in the same millisecond get the same request code; their
                // actions still differ.
                int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);
                // NOTE: All pending intents of the same activity will share the same piece of data. So if we don't make
                // this unique using e.g. the system time, all notifications will have the same data!
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestcode, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(notifyIcon)
                        .setContentTitle(scheduledNotification.optString("title"))
                        .setContentText(scheduledNotification.optString("text"))
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND);
                notificationBuilder.setContentIntent(resultPendingIntent);
                // Ids start at 1001 per batch, so a later batch replaces notifications still shown
                // from an earlier one.
                notificationManager.notify(i + 1001, notificationBuilder.build());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // re-arm the alarm for the entries still queued
        alarmHelper.reschedule();
    }
}
