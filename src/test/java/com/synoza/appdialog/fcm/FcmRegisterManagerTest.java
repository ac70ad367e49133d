/*
 * Checks against a local SyncServer, prepared by Push.startServer, that a new FCM token reaches
 * the application and that the push state read back follows what the server stored. A second test
 * stops the server first and expects null answers, with the local push state left unchanged. Both
 * tests address the device as device-1, the uuid that Push.startServer writes into info.xml.
 */
package com.synoza.appdialog.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synoza.appdialog.AppdialogApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.SyncServer;

/** J18: the FCM token shared with the server, and the push state kept from the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class FcmRegisterManagerTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();

    @Test
    public void newTokenIsSharedAndThePushStateFollowsTheServer() throws Exception {
        SyncServer server = Push.startServer();
        try {
            // setupService creates the service with the application's context, so onNewToken
            // stores token-1 in the app. It must run before the state queries below, which send
            // that token.
            Robolectric.setupService(AppFcmListenerService.class).onNewToken("token-1");
            assertEquals("token-1", app.getTokenFCM());
            assertEquals("Y", FcmRegisterManager.getActiveState(app, "device-1", "token-1"));

            assertEquals("success", FcmRegisterManager.setActiveState(false, app, "device-1", "token-1"));
            assertFalse(FcmRegisterManager.getFcmState(app));
            assertEquals("N", FcmRegisterManager.getActiveState(app, "device-1", "token-1"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerLeavesThePushStateAsItWas() throws Exception {
        // Starting and at once stopping the server leaves info.xml pointing at a port where
        // nothing listens, so the requests below cannot connect.
        Push.startServer().stop();

        assertNull(FcmRegisterManager.getActiveState(app, "device-1", "token-1"));
        assertNull(FcmRegisterManager.setActiveState(false, app, "device-1", "token-1"));
        // The failed setActiveState must not have switched the local push state, which still reads
        // true.
        assertTrue(FcmRegisterManager.getFcmState(app));
    }
}
