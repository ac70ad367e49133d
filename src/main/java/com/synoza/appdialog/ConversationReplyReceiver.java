/*
 * Handles the inline reply that a user types into a conversation notification. When a network is
 * available, the reply is sent by a ConversationDirectReplyTask on a new thread. Its result comes
 * back through a main-looper Handler, which calls notifySuccess or notifyError. With no network,
 * the notification is reposted at once with a "cannot send" note. Each notification built here
 * shows the original message and the user's reply in a MessagingStyle. All of them are posted
 * under the id parsed from conversation_id, so they replace one another in place.
 */
package com.synoza.appdialog;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.synoza.util.NetWorkManager;

public class ConversationReplyReceiver extends BroadcastReceiver {

    /**
     * These fields keep the current reply's data on the receiver. notifySuccess and notifyError
     * run later on the main thread and rebuild the notification from them, so onReceive must fill
     * them first.
     */
    private String reply;
    private String title;
    private String message;
    private String sender;
    private Integer notificationId;
    private Context context;
    private ConversationDirectReplyTask directReplyTask;

    public void onReceive(Context context, Intent intent) {
        this.context = context;
        AppdialogApplication appdialogApplication = (AppdialogApplication) context.getApplicationContext();
        // This is null when the intent did not come from a RemoteInput action; such broadcasts are
        // ignored.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // The result key must match the one used when the reply action was built.
            reply = remoteInput.getCharSequence("key_text_reply").toString();
            String conversationId = intent.getStringExtra("conversation_id");
            title = intent.getStringExtra("title");
            message = intent.getStringExtra("message");
            sender = intent.getStringExtra("sender");
            // conversation_id must be a decimal integer string, because parseInt throws on
            // anything else. For example "42" gives notification id 42.
            notificationId = Integer.parseInt(conversationId);
            Log.d("ConversationReplyReceiv", "Got a reply in notification: " + reply);
            // Without a network the reply is not sent at all. Instead the notification is rebuilt
            // at once with the send-not-possible note.
            if (NetWorkManager.isNetworkAvailable(context)) {
                sendReplyToServer(context, conversationId, reply);
            } else {
                int notificationIcon = R.mipmap.icon;
                // getIdentifier returns 0 when the app has no mipmap named noti_icon, so the
                // default icon stays.
                int customIconId = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
                if (customIconId > 0) {
                    notificationIcon = customIconId;
                }
                Person contact = new Person.Builder().setName(this.sender).build();
                Person me = new Person.Builder().setName(context.getString(R.string.me)).build();
                NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(contact)
                        .setConversationTitle(title)
                        .addMessage(message, System.currentTimeMillis(), contact);
                messagingStyle.addMessage(this.reply, System.currentTimeMillis(), me);
                NotificationCompat.Builder nb = new NotificationCompat.Builder(this.context, "pnChannelId")
                        .setSmallIcon(notificationIcon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(reply)
                        .setSubText("❌ " + this.context.getString(R.string.send_not_possible))
                        .setContentTitle(title)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setStyle(messagingStyle);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
                // Integer.hashCode is the int value itself, so id "42" posts under 42 and replaces
                // the notification already shown under that id.
                notificationManager.notify(notificationId.hashCode(), nb.build());
            }
        }
    }

    /**
     * The network work runs on its own thread. The handler is built on the main looper, so both
     * outcome callbacks run on the main thread.
     */
    private void sendReplyToServer(Context context, String conversation, String reply) {
        directReplyTask = new ConversationDirectReplyTask();
        ConversationDirectReplyTaskHandler handler = new ConversationDirectReplyTaskHandler(this);
        directReplyTask.init(handler, context, conversation, reply);
        Thread directReplyThread = new Thread(directReplyTask);
        directReplyThread.start();
    }

    /**
     * Reposts the conversation with the reply attached and no error note. It sets auto-cancel and
     * a timeout.
     */
    public void notifySuccess() {
        AppdialogApplication appdialogApplication = (AppdialogApplication) context.getApplicationContext();
        int notificationIcon = R.mipmap.icon;
        int customIconId = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
        if (customIconId > 0) {
            notificationIcon = customIconId;
        }
        Person contact = new Person.Builder().setName(this.sender).build();
        Person me = new Person.Builder().setName(this.context.getString(R.string.me)).build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(contact)
                .setConversationTitle(title).addMessage(this.message, System.currentTimeMillis(), contact);
        messagingStyle.addMessage(this.reply, System.currentTimeMillis(), me);
        // setTimeoutAfter(5000) makes the system remove this success notification after five
        // seconds if the user does not dismiss it first.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this.context, "pnChannelId")
                .setSmallIcon(notificationIcon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(reply).setAutoCancel(true).setStyle(messagingStyle)
                .setTimeoutAfter(5000);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        notificationManager.notify(notificationId.hashCode(), nb.build());
    }

    /**
     * Reposts the same conversation with a send-failed note. This one sets no timeout or
     * auto-cancel, so it stays until dismissed.
     */
    public void notifyError() {
        AppdialogApplication appdialogApplication = (AppdialogApplication) context.getApplicationContext();
        int notificationIcon = R.mipmap.icon;
        int customIconId = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
        if (customIconId > 0) {
            notificationIcon = customIconId;
        }
        Person contact = new Person.Builder().setName(this.sender).build();
        Person me = new Person.Builder().setName(this.context.getString(R.string.me)).build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(contact)
                .setConversationTitle(title).addMessage(this.message, System.currentTimeMillis(), contact);
        messagingStyle.addMessage(this.reply, System.currentTimeMillis(), me);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this.context, "pnChannelId")
                .setSmallIcon(notificationIcon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(reply).setSubText("❌ " + this.context.getString(R.string.send_failed)).setStyle(messagingStyle);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
        notificationManager.notify(notificationId.hashCode(), nb.build());
    }

    /**
     * Holds the receiver until the outcome arrives.
     */
    private static class ConversationDirectReplyTaskHandler extends Handler {

        private final ConversationReplyReceiver mConversationReplyReceiver;

        public ConversationDirectReplyTaskHandler(ConversationReplyReceiver conversationReplyReceiver) {
            // Binding to the main looper lets handleMessage post notifications on the main thread
            // whatever thread the task sends from.
            super(Looper.getMainLooper());
            mConversationReplyReceiver = conversationReplyReceiver;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only RESULT_OK counts as success. Every other code, including 98 and 99, shows
            // the error notification.
            if (msg.what == ConversationDirectReplyTask.RESULT_OK) {
                if (mConversationReplyReceiver != null) {
                    ConversationReplyReceiver conversationReplyReceiver = mConversationReplyReceiver;
                    if (conversationReplyReceiver != null) {
                        conversationReplyReceiver.notifySuccess();
                    }
                }
            } else {
                if (mConversationReplyReceiver != null) {
                    ConversationReplyReceiver conversationReplyReceiver = mConversationReplyReceiver;
                    if (conversationReplyReceiver != null) {
                        conversationReplyReceiver.notifyError();
                    }
                }
            }
        }
    }
}
