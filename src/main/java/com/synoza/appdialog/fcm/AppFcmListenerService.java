/*
 * Turns incoming Firebase Cloud Messaging pushes into in-app actions or system notifications, and
 * registers refreshed tokens with a server. onMessageReceived reads string values from the
 * message's data map. A "conversation" value sends the message down a path that copies it into
 * instance fields and then either posts a messaging-style notification at once or starts a
 * ConversationCheckTask thread. That thread's result reaches ConversationCheckHandler on the main
 * looper, which restores the fields and posts the notification. Other messages can run scripts,
 * load pages, show an alert or toast in the foreground, or fall through to sendNotification.
 * onNewToken stores the new token and posts it to a URL built from ServerXMLInfo.
 */
package com.synoza.appdialog.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.ConversationCheckTask;
import com.synoza.appdialog.ConversationReadReceiver;
import com.synoza.appdialog.ConversationReplyReceiver;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.JSONParser;
import com.synoza.util.NotificationID;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.gecko.util.ThreadUtils;

public class AppFcmListenerService extends FirebaseMessagingService {

	private final String LOG_TAG = getClass().getName();
	/**
	 * These fields carry the message from onMessageReceived to issueConversationNotification. The
	 * deferred check calls that method later with no arguments; its handler first puts back the
	 * values of its own message, which a later message may have overwritten meanwhile.
	 */
	private String message;
	private String title;
	private String collapseKey;
	private String channelId;
	private String channelName;
	private String channelDescription;
	private String landingPage;
	private String alertType;
	private String sender;

	/**
	 * Read again for each conversation message. issueConversationNotification checks its read and
	 * reply handlers, so the field must be set before that method builds a notification.
	 */
	private ServerXMLInfo serverXMLInfo;
	/**
	 * The parsed conversation id. It serves as the broadcast request code and, through hashCode,
	 * as the notification id, so everything for one conversation shares those values.
	 */
	private Integer conversation;
	/**
	 * Only the most recent check task is kept; each conversation message with a check handler
	 * replaces it.
	 */
	private ConversationCheckTask conversationCheckTask;

	/**
	 * Key under which RemoteInput stores the text the user types into the notification's reply
	 * action.
	 */
	private static final String KEY_TEXT_REPLY = "key_text_reply";
	/**
	 * Every message that carries a collapse key is posted under this one id, so a newer such
	 * notification replaces the older one.
	 */
	public static final int notifyID_1 = 9001;
	public static final int notifyID_2 = 9002;
	public static final int notifyID_3 = 9003;
	public static final int notifyID_4 = 9004;
	public static final int notifyID_0 = 9005;

	/**
	 * The method is synchronized so that it and ConversationCheckHandler, which locks the same
	 * service, never write the shared message fields at the same time.
	 */
	@Override
	public synchronized void onMessageReceived(RemoteMessage remoteMessage) {
		
		Log.d(LOG_TAG, "Message received!");
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();
		RemoteMessage.Notification notification = remoteMessage.getNotification();

		// Each value is read with a null guard on the map; a missing key also yields null, and
		// later checks treat null and "" alike in most places.
		final String landingPage = (data != null ? data.get("landingPage") : null);
		final String landingPageFG = (data != null ? data.get("landingPageFG") : null);
		final String script = (data != null ? data.get("script") : null);
		final String scriptFG = (data != null ? data.get("scriptFG") : null);
		final String alertType = (data != null ? data.get("alert") : null);
		final String alertTypeFG = (data != null ? data.get("alertFG") : null);
		final String sound = (data != null ? data.get("sound") : null);
        final String dataMessage = (data != null ? data.get("message") : null);
        final String dataTitle = (data != null ? data.get("title") : null);
        // Not final because the foreground branch sets it to "" to force a notification even when
        // no notification payload is present.
        String suppressNotification = (data != null ? data.get("suppressNotification") : null);
        final String conversation = (data != null ? data.get("conversation") : null);
        final String dataChannelId = (data != null ? data.get("channelId") : null);
        final String dataChannelName = (data != null ? data.get("channelName") : null);
        final String dataChannelDescription = (data != null ? data.get("channelDesc") : null);
        // Written to the field for every message, not only conversations, so getMessageReplyIntent
        // and getMessageReadIntent see the latest sender.
        this.sender = (data != null ? data.get("sender") : null);

		final AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();

		// The conversation path runs only when the "conversation" value parses as an int. On a
		// NumberFormatException, or any other exception below, the catch logs it and ends the
		// message; nothing is shown.
		if(conversation != null && data != null){
			// Read per message so that changes to the check, read and reply handlers take effect
			// on the next push.
			OperationFileHelper operationFileHelper = new OperationFileHelper(getApplicationContext());
			this.serverXMLInfo = ServerXMLInfo.read(getApplicationContext(), operationFileHelper.getFileFolder());
			try{
				// A value of "42" gives 42; a value such as "abc" throws, and the catch below
				// drops the message.
				Integer conversationId = Integer.parseInt(conversation);
				this.conversation = conversationId;

				// The cast above has already succeeded, so this test only rules out a null
				// application.
				if (appdialogApplication instanceof AppdialogApplication ) {
					// scriptFG takes precedence over script; at most one of them runs. Each is
					// posted to the UI thread rather than run on the thread that delivers the
					// message.
					if (scriptFG != null && !scriptFG.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								appdialogApplication.evaluateJavascript(scriptFG, null);
							}
						});
					} else if (script != null && !script.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								appdialogApplication.evaluateJavascript(script, null);
							}
						});
					}
					// Loading the page is independent of the script choice above, so a message can
					// both run a script and load a page.
					if (landingPageFG != null && !landingPageFG.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								appdialogApplication.loadPage(landingPageFG);
							}
						});
					}
					// A conversation notification needs a non-empty title or message. Here alertFG
					// overrides alert without checking whether it is empty.
					if ((dataTitle != null && !dataTitle.equals("")) || (dataMessage != null && !dataMessage.equals(""))) {
						if (alertTypeFG != null) {
							this.alertType = alertTypeFG;
						} else {
							this.alertType = alertType;
						}

						// When a notification payload is present, its title and body win even if
						// they are null. With only data values, a missing title becomes "".
						this.title = (notification != null ? notification.getTitle() : dataTitle != null ? dataTitle : "");
						this.message = (notification != null ? notification.getBody() : dataMessage != null ? dataMessage : "");
						this.collapseKey = remoteMessage.getCollapseKey();
						this.channelId = dataChannelId;
						this.channelName = dataChannelName;
						this.channelDescription = dataChannelDescription;
						this.landingPage = landingPage;
						// With a check handler configured, the decision to notify waits for the
						// background check; without one, the notification is issued at once on
						// this thread.
						if(serverXMLInfo.getConversationCheckHandler() != null) {
							checkIfConversationNeedsNotification(getApplicationContext(), conversation);
						} else {
							issueConversationNotification();
						}
					}
				}
			} catch (Exception e){
				Log.w(LOG_TAG, "Conversation message dropped", e);
			}
		} else {
			// The in-app actions below run only for the foreground. In the background this block
			// is skipped and the condition further down always posts a notification.
			if (data != null && isAppOnForeground()) {
				if (appdialogApplication instanceof AppdialogApplication) {
					if (scriptFG != null && !scriptFG.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								appdialogApplication.evaluateJavascript(scriptFG, null);
							}
						});
					} else if (script != null && !script.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								appdialogApplication.evaluateJavascript(script, null);
							}
						});
					}
					if (landingPageFG != null && !landingPageFG.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								appdialogApplication.loadPage(landingPageFG);
							}
						});
					}
					// Only a non-empty data message leads to an alert, a toast or a forced
					// notification; a title alone does not.
					if (dataMessage != null && !dataMessage.equals("")) {
						// With no WebViewActivity there is nothing to show an alert in, so a
						// notification is forced instead.
						if (appdialogApplication.hasWebViewActivity()) {
							String currentAlertType;
							if (alertTypeFG != null) {
								currentAlertType = alertTypeFG;
							} else {
								currentAlertType = alertType;
							}
							// A missing alert type counts as "alert". An unrecognised type, such
							// as "banner", does nothing here and leaves suppressNotification
							// unchanged.
							if (currentAlertType == null || currentAlertType != null && currentAlertType.equals("alert")) {
								ThreadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										appdialogApplication.showAlert(dataMessage, dataTitle);
									}
								});
							} else if (currentAlertType.equals("toast")) {
								ThreadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										appdialogApplication.showToast(dataTitle + "\n" + dataMessage, Toast.LENGTH_LONG);
									}
								});
							} else if (currentAlertType.equals("notification")) {
								//show a push notification
								suppressNotification = "";
							}
						} else {
							//show a push notification
							suppressNotification = "";
						}
					}
				}
			}
			// In the background a notification is always built. In the foreground it is built only
			// if the message carries a notification payload or fell through above (""), and
			// suppressNotification is not "true".
			if (!isAppOnForeground() || ((notification != null || "".equals(suppressNotification)) && (suppressNotification == null || (suppressNotification != null && !suppressNotification.equals("true"))))) {
				// These locals shadow the instance fields, so the non-conversation path never
				// changes the state that issueConversationNotification reads.
				String title = (notification != null ? notification.getTitle() : dataTitle);
				String message = (notification != null ? notification.getBody() : dataMessage);
				String collapseKey = remoteMessage.getCollapseKey();

				Log.d(LOG_TAG, "From: " + from);
				Log.d(LOG_TAG, "Message: " + message);
				Log.d(LOG_TAG, "title: " + title);
				Log.d(LOG_TAG, "collapseKey: " + collapseKey);
				Log.d(LOG_TAG, "landingPage: " + landingPage);
				Log.d(LOG_TAG, "conversation: " + conversation);

				// Messages sent to a topic, whose sender starts with "/topics/", end here with no
				// notification.
				if (from != null && from.startsWith("/topics/")) {
					// message received from some topic.
				} else {
					// With a collapse key every notification shares notifyID_1 and replaces the
					// previous one; without one, the id comes from NotificationID.getID().
					sendNotification(message, title, (collapseKey != null ? notifyID_1 : NotificationID.getID()), landingPage, script, alertType, sound);
				}
			}
		}

	}

	/**
	 * Builds a notification whose tap opens WebViewActivity with the message, title, landing page,
	 * script and alert type as extras. The fixed "pnChannelId" channel is registered again on each
	 * call, and Android then only updates its name and description.
	 */
	private void sendNotification(String msg, String title, int notifyId, String landingPage, String script, String alertType, String sound) {
        Intent resultIntent = new Intent(this, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("message", msg);
		bundle.putString("title", title);
		bundle.putString("landingPage", landingPage);
		bundle.putString("script", script);
		bundle.putString("alert", alertType);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A unique action makes each intent differ by Intent.filterEquals, which ignores extras,
		// so pending intents for separate notifications do not share extras.
		resultIntent.setAction(Long.toString(System.currentTimeMillis()));
		resultIntent.putExtras(bundle);

		// The mask keeps the low 28 bits of the clock in milliseconds and so always gives a
		// non-negative int. For example, 0x123456789 & 0xfffffff gives 0x3456789.
		int requestcode = (int)(System.currentTimeMillis() & 0xfffffff);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Lights and vibration are always requested; the default sound is added only when the
		// message's "sound" value is exactly "default".
		int defaults = 0;
		defaults = defaults | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
		if(sound != null && sound.equals("default")) {
			defaults = defaults | Notification.DEFAULT_SOUND;
		}

		final AppdialogApplication app = (AppdialogApplication) this.getApplication();
		int notificationIcon = this.getNotificationSmallIcon();

		CharSequence name = "pushNotifications";
		String description = "Push Notifications";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationChannel channel = new NotificationChannel("pnChannelId", name, importance);
		channel.setDescription(description);
		channel.setSound(soundUri, audioAttributes);

		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);

		// The builder turns sound off and uses low priority. On Android versions with notification
		// channels, the channel's sound and importance set above govern instead.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "pnChannelId")
				.setContentTitle(title)
				.setContentText(msg)
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setSmallIcon(notificationIcon)
				.setSound(null)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setCategory(NotificationCompat.CATEGORY_STATUS)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setContentIntent(resultPendingIntent);

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(app);
		notificationManagerCompat.notify(notifyId, builder.build());
	}

	/**
	 * Gets an intent for the reply receiver that carries the conversation data
	 *
	 * @param conversationId conversation id
	 * @return intent for the reply receiver
	 */
	private Intent getMessageReplyIntent(int conversationId) {
		// Reads the title, message and sender fields at call time, so they must already hold the
		// values for this conversation. The id travels as a String extra.
		Intent messageIntent = new Intent(getApplicationContext(), ConversationReplyReceiver.class);
		messageIntent.putExtra("conversation_id", "" + conversationId);
		messageIntent.putExtra("title", title);
		messageIntent.putExtra("message", message);
		messageIntent.putExtra("sender", sender);
		return messageIntent;
	}

	/**
	 * Gets an intent for the read receiver that carries the conversation data
	 *
	 * @param conversationId conversation id
	 * @return intent for the read receiver
	 */
	private Intent getMessageReadIntent(int conversationId) {
		// Built the same way as the reply intent but aimed at ConversationReadReceiver; the
		// different component keeps the two broadcasts distinct although they share a request
		// code.
		Intent messageIntent = new Intent(getApplicationContext(), ConversationReadReceiver.class);
		messageIntent.putExtra("conversation_id", "" + conversationId);
		messageIntent.putExtra("title", title);
		messageIntent.putExtra("message", message);
		messageIntent.putExtra("sender", sender);
		return messageIntent;
	}

	/**
	 * Gets the notification small icon (icon in status bar)
	 *
	 * @return icon res id
	 */

	private int getNotificationSmallIcon() {
		int notificationIcon;
		// getIdentifier returns 0 when no mipmap named "noti_icon" exists, and the check below
		// then falls back to the bundled app icon.
		notificationIcon = this.getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", this.getApplicationContext().getPackageName());
		if (notificationIcon <= 0) {
			notificationIcon = R.mipmap.icon;
		}
		return notificationIcon;

	}

    /**
     * Returns true only when a process named after this package has foreground importance. It is
     * called twice in onMessageReceived, and the state can change between the calls.
     */
    public boolean isAppOnForeground() {
        //returns true if app is on foreground or false if app is sleeping or on background
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
			Log.d(LOG_TAG, "app runs in background");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess != null && appProcess.processName != null && appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Log.d(LOG_TAG, "app runs in foreground");
                return true;
            }
        }
        return false;
    }

	@Override
	public void onNewToken(String regId) {
		Log.d(LOG_TAG, "Refreshed FCM token");

		final AppdialogApplication app = (AppdialogApplication) this.getApplication();

		if (app != null) {
			app.setTokenFCM(regId);

			String response = "";
			JSONParser jsonParser = new JSONParser();
			HashMap<String, String> data = new HashMap<>();
			data.put("token", regId);
			Log.d(LOG_TAG, "regId received");
			data.put("app", "employee");

			OperationFileHelper operationFileHelper = new OperationFileHelper(this);
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());

			String serverRequestUrl;
			if (serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("")
					&& serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("")
					&& serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("")
					&& serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
				serverRequestUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath()
						+ serverXMLInfo.getServerFile();
			} else {
				serverRequestUrl = "https://sync.server.example/app/app.php";
			}
			// The share action and method are passed as query parameters; the token, app name and
			// optional uuid go in the POST body.
			String serverShareUrl = serverRequestUrl + "?action=fcm&method=share";

			// The uuid is sent only when the settings file provides one.
			if (serverXMLInfo != null && serverXMLInfo.getUuid() != null) {
				data.put("uuid", serverXMLInfo.getUuid());
			}

			// Any failure is logged and response stays "", so the debug log below shows an empty
			// reply.
			try {
				response = jsonParser.makeHttpRequest(serverShareUrl, "POST", data);
			} catch (Exception e) {
				Log.w(LOG_TAG, "The JSON call to store reg id failed");
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "response from server: " + response);
		}
	}

	/**
	 * Uses only instance fields, so a caller must set them first: onMessageReceived does so
	 * directly, and the handler restores them under the lock. An alert or toast replaces the
	 * notification only when a WebViewActivity exists; every other case posts one.
	 */
	public void issueConversationNotification() {
		Intent resultIntent;
		final AppdialogApplication appdialogApplication = (AppdialogApplication) this.getApplication();
		if (appdialogApplication.hasWebViewActivity() && "alert".equals(alertType)) {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appdialogApplication.showAlert(message, title);
				}
			});
		}
		else if (appdialogApplication.hasWebViewActivity() && "toast".equals(alertType)) {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appdialogApplication.showToast( title + "\n" + message, Toast.LENGTH_LONG);
				}
			});
		}
		else {
			resultIntent = new Intent(this, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("landingPage", landingPage);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.setAction(Long.toString(System.currentTimeMillis()));
			resultIntent.putExtras(bundle);

			int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			int defaults = 0;
			defaults = defaults | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// The channel's id, name and description come from the message when present; otherwise
			// the defaults shared with sendNotification are used.
			CharSequence name = (channelName != null ? channelName : "pushNotifications");
			String description = (channelDescription != null ? channelDescription : "Push Notifications");
			NotificationChannel channel = new NotificationChannel((channelId != null ? channelId : "pnChannelId"), name, importance);
			channel.setDescription(description);
			channel.setSound(soundUri, audioAttributes);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);

			int notificationIcon = this.getNotificationSmallIcon();
			PendingIntent readPendingIntent = null;
			// The read action exists only when the settings define a read handler; the same
			// condition guards addAction below.
			if(serverXMLInfo.getConversationReadHandler() != null) {
				String ACTION_READ = "read";
				Intent readIntent = new Intent(this, ConversationReadReceiver.class);
				readIntent.setAction(ACTION_READ);
				readIntent.putExtra("conversation_id", conversation);
				// The conversation id is the request code, so with FLAG_UPDATE_CURRENT a new
				// message in the same conversation replaces the extras of the earlier pending
				// intent.
				readPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), conversation, getMessageReadIntent(conversation), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			}
			NotificationCompat.Action replyAction = null;
			// The reply action needs a mutable pending intent so the system can add the typed text
			// under KEY_TEXT_REPLY before the broadcast is sent.
			if(serverXMLInfo.getConversationReplyHandler() != null) {
				String replyLabel = getResources().getString(R.string.reply);
				RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(replyLabel).build();
				PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), conversation, getMessageReplyIntent(conversation), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				replyAction = new NotificationCompat.Action.Builder(R.drawable.appdialog_logo, getString(R.string.reply), replyPendingIntent)
						.addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
			}



			Person contact = new Person.Builder().setName(sender).build();
			// The conversation title shows the sender when one is set and the title otherwise; an
			// empty message falls back to the title as the message text.
			NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(contact)
					.setConversationTitle((sender != null && !sender.equals("") ? sender : title))
					.addMessage((message != null && !message.equals("") ? message : title), System.currentTimeMillis(), contact);

			Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication, (channelId != null ? channelId : "pnChannelId"))
					.setContentTitle((sender != null && !sender.equals("") ? sender : title))
					.setContentText(message)
					.setDefaults(defaults)
					.setAutoCancel(true)
					.setSmallIcon(notificationIcon)
					.setSound(soundUri1)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setCategory(NotificationCompat.CATEGORY_MESSAGE)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setAllowSystemGeneratedContextualActions(true)
					.setStyle(messagingStyle);
			if(serverXMLInfo.getConversationReadHandler() != null) {
				builder.addAction(R.drawable.appdialog_logo, getString(R.string.read), readPendingIntent);
			}
			if(serverXMLInfo.getConversationReplyHandler() != null) {
				builder.addAction(replyAction);
			}

			builder.setContentIntent(resultPendingIntent);
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(appdialogApplication);
			// Integer.hashCode is the int value itself, so conversation 42 is posted as
			// notification 42 and each new message replaces that conversation's notification.
			notificationManagerCompat.notify(conversation.hashCode(), builder.build());
		}
	}

	/**
	 * The handler is built here, while onMessageReceived still holds the lock, so it captures the
	 * values for this message before the task starts on its own thread.
	 */
	private void checkIfConversationNeedsNotification(Context context, String conversation) {
		conversationCheckTask = new ConversationCheckTask();
		ConversationCheckHandler conversationCheckHandler = new ConversationCheckHandler(this);
		conversationCheckTask.init(conversationCheckHandler, context, conversation);
		Thread conversationNotificationCheckThread = new Thread(conversationCheckTask);
		conversationNotificationCheckThread.start();
	}

	/**
	 * Static so it holds the service only through its field. Its looper is the main looper, so
	 * handleMessage runs on the main thread whichever thread sends the result.
	 */
	private static class ConversationCheckHandler extends Handler {
		/**
		 * Holds the service until the check result arrives.
		 */
		private final AppFcmListenerService mAppFcmListenerService;
		/**
		 * The values of the message this check is for, taken when the check starts.
		 */
		private final String message, title, channelId, channelName, channelDescription, landingPage, alertType, sender;
		private final ServerXMLInfo serverXMLInfo;
		private final Integer conversation;

		public ConversationCheckHandler(AppFcmListenerService appFcmListenerService) {
			super(Looper.getMainLooper());
			mAppFcmListenerService = appFcmListenerService;
			message = appFcmListenerService.message;
			title = appFcmListenerService.title;
			channelId = appFcmListenerService.channelId;
			channelName = appFcmListenerService.channelName;
			channelDescription = appFcmListenerService.channelDescription;
			landingPage = appFcmListenerService.landingPage;
			alertType = appFcmListenerService.alertType;
			sender = appFcmListenerService.sender;
			serverXMLInfo = appFcmListenerService.serverXMLInfo;
			conversation = appFcmListenerService.conversation;
		}

		@Override
		public void handleMessage(Message msg) {
			// every result except RESULT_NOP leads to the conversation notification
			if(msg.what != ConversationCheckTask.RESULT_NOP) {
				if (mAppFcmListenerService != null) {
					AppFcmListenerService appFcmListenerService = mAppFcmListenerService;
					if (appFcmListenerService != null) {
						// onMessageReceived holds the same lock while it sets the fields
						synchronized (appFcmListenerService) {
							// Restores this message's values, which a later message may have
							// overwritten while the check ran.
							appFcmListenerService.message = message;
							appFcmListenerService.title = title;
							appFcmListenerService.channelId = channelId;
							appFcmListenerService.channelName = channelName;
							appFcmListenerService.channelDescription = channelDescription;
							appFcmListenerService.landingPage = landingPage;
							appFcmListenerService.alertType = alertType;
							appFcmListenerService.sender = sender;
							appFcmListenerService.serverXMLInfo = serverXMLInfo;
							appFcmListenerService.conversation = conversation;
							// Runs inside the lock, so no other message can change the fields
							// between the restore and their use in building the notification.
							appFcmListenerService.issueConversationNotification();
						}
					}
				}
			}
		}
	}
}
