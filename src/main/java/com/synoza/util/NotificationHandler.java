/*
 * Schedules delayed one-time or daily background jobs that post a notification when they run.
 * scheduleReminder and scheduleDailyReminder enqueue this Worker with a tag and input data, and
 * cancelReminder removes jobs by that tag. When a job fires, doWork reads "title", "text",
 * "landingpage" and a long "id" from its input and passes them to sendNotification. The
 * notification opens WebViewActivity with the landing page as extras.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationHandler extends Worker {

	public NotificationHandler(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	/**
	 * Runs doWork once after duration milliseconds. The data must carry the keys doWork reads, or
	 * the notification shows null text and uses id 0.
	 */
	public static void scheduleReminder(long duration, Data data, String tag) {

		OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationHandler.class)
				.setInitialDelay(duration, TimeUnit.MILLISECONDS).addTag(tag).setInputData(data).build();

		WorkManager.getInstance().enqueue(notificationWork);
	}

	public static void scheduleDailyReminder(long duration, Data data, String tag) {
		// Repeats once a day after the first delay; the tag is what cancelReminder matches.
		PeriodicWorkRequest dailyWork = new PeriodicWorkRequest.Builder(NotificationHandler.class, 1 , TimeUnit.DAYS)
				.setInitialDelay(duration, TimeUnit.MILLISECONDS).addTag(tag).setInputData(data).build();

		WorkManager.getInstance().enqueue(dailyWork);


	}


	/**
	 * Removes both one-time and daily jobs that carry this tag, so every reminder scheduled with
	 * one tag is cancelled together.
	 */
	public static void cancelReminder(String tag) {

		WorkManager.getInstance().cancelAllWorkByTag(tag);

	}

	@NonNull
	@Override
	public Result doWork() {
		String title = getInputData().getString("title");
		String text = getInputData().getString("text");
		String landingpage = getInputData().getString("landingpage");
		// The id is stored as a long and narrowed to int, and a missing key gives 0. It also
		// serves as the notification id, so a later job with the same id replaces the shown
		// notification instead of adding one.
		int id = (int) getInputData().getLong("id", 0);
		sendNotification(title, text, landingpage, id);
		return Result.success();
	}

	private void sendNotification(String title, String text, String landingpage, int id) {

		Intent notificationIntent = new Intent(getApplicationContext(), WebViewActivity.class);

		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		notificationIntent.putExtra("id", id);
		notificationIntent.putExtra("landingPage", landingpage);
		notificationIntent.putExtra("landingPageFG", landingpage);

		// The mask keeps the low 28 bits, so the code is never negative. Codes that differ from
		// one millisecond to the next keep each notification's PendingIntent separate, so
		// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
		int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);

		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), requestcode, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getApplicationContext()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notifications need a channel from Android O on. The builder below posts to this same
			// "default" id, and creating it on every run keeps it present.
			NotificationChannel channel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
			Objects.requireNonNull(manager).createNotificationChannel(channel);
		}

		// prefer an app specific notification icon, fall back to the launcher icon
		int notify_icon_res = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap",
				getApplicationContext().getPackageName());
		// getIdentifier returns 0 when no "noti_icon" mipmap exists.
		if (notify_icon_res <= 0) {
			notify_icon_res = R.mipmap.icon;
		}

		NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), "default")

				.setContentTitle(title).setContentText(text).setContentIntent(intent).setSmallIcon(notify_icon_res)
				.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			b.setColor(getApplicationContext().getResources().getColor(R.color.gray_dark));
		}

		// Display notification
		if (manager != null) {
			manager.notify(id, b.build());
		}

	}
}
