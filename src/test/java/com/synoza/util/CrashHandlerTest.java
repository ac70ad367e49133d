/*
 * Checks that CrashHandler, once initialised, reports an uncaught exception to the server as a
 * crash log and then hands it on to the handler that was the default before. The test points the
 * app at a local SyncServer by copying the bundled info.xml, rewriting its servername and
 * rereading it. However the test ends, it restores the real default handler and stops the server.
 */
package com.synoza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synoza.appdialog.AppdialogApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsSentAsCrashlogThenTheFormerHandlerRuns() throws Exception {
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        SyncServer server = new SyncServer(new File("src/main/assets/app"), 0);
        server.start();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            File files = app.getOperationFileHelper().getFileFolder();
            OperationFileHelper.copyInputStreamToFile(app.getAssets().open("app/info.xml"), new File(files, "info.xml"));
            OperationFileHelper.updateXMLFile(new File(files, "info.xml"), "servername", "127.0.0.1:" + server.getListeningPort());
            app.readServerXMLInfo();
            List<Throwable> former = new ArrayList<>();
            // A recording handler is made the default before init, so CrashHandler finds it as the
            // handler to chain to, and the list shows whether it was called.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> former.add(e));
            CrashHandler.getInstance().init(app);

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            // join returns only after the dying thread's uncaught-exception handler has run, which
            // is why the asserts below need no polling.
            crashing.join();

            assertEquals(1, server.getCrashLogs().size());
            assertTrue(server.getCrashLogs().get(0).contains("IllegalStateException: boom"));
            assertEquals("boom", former.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.stop();
        }
    }
}
