/*
 * Marks a conversation as read. With a network available, it starts a thread running
 * ConversationReadTask, whose result handler clears that conversation's notification. Without a
 * network, it cancels the notification at once.
 */
package com.synoza.appdialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.synoza.util.NetWorkManager;

public class ConversationReadReceiver extends BroadcastReceiver {

    /**
     * Saved by onReceive so that clearNotification, called later from the handler, knows which
     * notification to cancel.
     */
    private Context context;
    private String conversationId;
    private ConversationReadTask conversationReadTask;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.conversationId = intent.getStringExtra("conversation_id");
        Log.d("ConversationReadReceive", "Read marked");
        if(NetWorkManager.isNetworkAvailable(context)){
            sendReadToServer(context, conversationId);
        }else{
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The extra must be a decimal integer string, or parseInt throws. Integer.hashCode
            // returns the value itself, so for "42" the cancelled id is 42.
            Integer notificationId = Integer.parseInt(conversationId);
            notificationManager.cancel(notificationId.hashCode());
        }
    }

    private void sendReadToServer(Context context, String conversationId) {

        conversationReadTask = new ConversationReadTask();

        ConversationReadTaskHandler conversationReadTaskHandler = new ConversationReadTaskHandler(this);

        conversationReadTask.init(conversationReadTaskHandler, context, conversationId);

        // A plain thread keeps the network call off the main thread, and onReceive returns without
        // waiting for it.
        Thread callServerThread = new Thread(conversationReadTask);
        callServerThread.start();

    }

    /**
     * Uses the context and id saved by onReceive, so it must run after that call on the same
     * receiver instance.
     */
    public void clearNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Integer notificationId = Integer.parseInt(conversationId);
        notificationManager.cancel(notificationId.hashCode());
    }

    /**
     * Runs on the main looper and holds the receiver until the reply arrives.
     */
    private static class ConversationReadTaskHandler extends Handler {
        private final ConversationReadReceiver mConversationReadReceiver;

        public ConversationReadTaskHandler(ConversationReadReceiver conversationReadReceiver) {
            super(Looper.getMainLooper());
            this.mConversationReadReceiver = conversationReadReceiver;
        }

        @Override
        public void handleMessage(Message msg) {

            ConversationReadReceiver conversationReadReceiver = mConversationReadReceiver;
            // Both branches clear the notification, so it is removed whether or not the server
            // reported success.
            if (msg.what == ConversationReadTask.RESULT_OK) {
                conversationReadReceiver.clearNotification();
            } else {
                conversationReadReceiver.clearNotification();
            }
        }
    }
}
