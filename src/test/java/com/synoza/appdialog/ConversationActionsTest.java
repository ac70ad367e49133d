/*
 * Exercises the two actions on a conversation notification against a server started by
 * Push.startServer: the first action marks the conversation read, and the second takes a typed
 * reply. Notifications are created by feeding Push.receive a message map, and each test polls with
 * Push.await until the shown notification changes. The failure cases stop the server and set the
 * field to null, so tearDown does not stop it twice.
 */
package com.synoza.appdialog;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.synoza.appdialog.fcm.Push;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.socket.client.IO;
import io.socket.client.Socket;
import standin.server.SyncServer;

/** J16 and J17: the Read and Reply actions of a conversation notification, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActionsTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server.
        server = Push.startServer();
    }

    @After
    public void tearDown() {
        // The field is null when a test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    private Notification conversation(int id) throws InterruptedException {
        // The conversation id is also the id the test looks the notification up by.
        Push.receive(Map.of("conversation", "" + id, "sender", "Anna", "title", "Chat", "message", "Lunch?"), null);
        assertTrue(Push.await(() -> Push.notification(id) != null));
        return Push.notification(id);
    }

    /** Types text into the Reply action and sends it, as the system does. */
    private void reply(Notification shown, String text) throws Exception {
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", text);
        Intent fillIn = new Intent();
        // addResultsToIntent puts the typed text into the fill-in intent under the remote input's
        // key, as the system does before it sends the action.
        RemoteInput.addResultsToIntent(shown.actions[1].getRemoteInputs(), fillIn, typed);
        // Sending with a fill-in intent merges the reply into the action's own intent.
        shown.actions[1].actionIntent.send(app, 0, fillIn);
    }

    private static List<NotificationCompat.MessagingStyle.Message> messages(int id) {
        // Reads the messages back from the MessagingStyle stored in the shown notification.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(Push.notification(id)).getMessages();
    }

    @Test
    public void readClearsTheNotificationAndTheServerMakesLaterPushesOfItObsolete() throws Exception {
        conversation(5).actions[0].actionIntent.send();
        assertTrue(Push.await(() -> Push.notification(5) == null));

        Push.receive(Map.of("conversation", "5", "sender", "Anna", "title", "Chat", "message", "Still there?"), null);
        // After the read, the server makes later pushes of this conversation obsolete, so the wait
        // runs out with no notification shown.
        assertFalse(Push.await(() -> Push.notification(5) != null));
    }

    @Test
    public void readTheServerCannotTakeStillClearsTheNotification() throws Exception {
        Notification shown = conversation(6);
        server.stop();
        server = null;

        // Even with no server to take the read, the notification is cleared.
        shown.actions[0].actionIntent.send();
        assertTrue(Push.await(() -> Push.notification(6) == null));
    }

    @Test
    public void replyReachesTheServerAndItsChatAndShowsInTheConversation() throws Exception {
        IO.Options options = new IO.Options();
        options.path = "/chat/socket.io";
        options.query = "domain=employee";
        // Connects to the server's socket port, not its HTTP port, using the chat path and the
        // domain query.
        Socket chat = IO.socket("http://127.0.0.1:" + server.getSocketPort(), options);
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        CountDownLatch connected = new CountDownLatch(1);
        chat.on("message", args -> events.add(args[0]));
        chat.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        chat.connect();
        // Waiting for the connect first ensures the chat event caused by the reply is not missed.
        assertTrue(connected.await(5, SECONDS));

        reply(conversation(9), "On my way");
        // The reply is added as a second message, sent by the app's "me" person.
        assertTrue(Push.await(() -> messages(9).size() == 2));
        assertEquals("On my way", messages(9).get(1).getText());
        assertEquals(app.getString(R.string.me), messages(9).get(1).getPerson().getName());
        // A delivered reply leaves no subtext; the failure case below sets one.
        assertNull(Push.notification(9).extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        // The server stored the reply under the conversation id and passed it on to the chat
        // socket.
        assertEquals(List.of("On my way"), server.getMessages("9"));
        assertTrue(String.valueOf(events.poll(5, SECONDS)).contains("On my way"));
        chat.close();
    }

    @Test
    public void replyTheServerCannotTakeIsMarkedAsFailed() throws Exception {
        Notification shown = conversation(9);
        server.stop();
        server = null;

        reply(shown, "On my way");
        assertTrue(Push.await(() -> messages(9).size() == 2));
        // A failed send still adds the reply to the conversation, but sets the subtext to the
        // failure mark followed by the send-failed text.
        assertEquals("❌ " + app.getString(R.string.send_failed), Push.notification(9).extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }
}
