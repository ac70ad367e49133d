package com.synoza.appdialog.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.SyncFixture;
import com.synoza.util.OperationFileHelper;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.SyncServer;

/** For the push tests: the stand-in server with the bundled content, and pushes as Play services hands them over. */
public final class Push {

    /** Starts the stand-in on a free port and deploys the bundled info.xml, pointing at it, as the app's own. */
    public static SyncServer startServer() throws Exception {
        SyncServer server = new SyncServer(new File("src/main/assets/app"), 0);
        server.start();
        File folder = new OperationFileHelper(RuntimeEnvironment.getApplication()).getFileFolder();
        SyncFixture.write(folder, "info.xml", SyncFixture.bundled(server).replace("</info>", "<uuid>device-1</uuid></info>"));
        return server;
    }

    /** Builds the messaging service and hands it a message with these data (and collapse key, if any). */
    public static AppFcmListenerService receive(Map<String, String> data, String collapseKey) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(data);
        if (collapseKey != null) {
            message.setCollapseKey(collapseKey);
        }
        AppFcmListenerService service = Robolectric.setupService(AppFcmListenerService.class);
        service.onMessageReceived(message.build());
        return service;
    }

    public static Notification notification(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    public static int notificationCount() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size();
    }

    /** Runs the main looper while the app's threads work, until done or 5 s are up. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        return SyncFixture.await(5000, done);
    }
}
