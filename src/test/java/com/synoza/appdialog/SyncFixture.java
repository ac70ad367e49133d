package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import standin.server.SyncServer;

/**
 * For the sync tests: the stand-in server holding a newer version of the bundled app. As a @Rule it
 * serves a new temporary folder for each test and stops after it.
 */
public final class SyncFixture extends TemporaryFolder {

    public static final String NEW_DATE = "20250601000000";

    public final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    public final File folder = app.getOperationFileHelper().getFileFolder();
    public File content;
    public SyncServer server;

    public SyncFixture() {
    }

    public SyncFixture(File content) throws Exception {
        start(content);
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        start(newFolder());
    }

    @Override
    protected void after() {
        server.stop();
        super.after();
    }

    private void start(File content) throws Exception {
        this.content = content;
        write(content, "info.xml", bundled());
        server = new SyncServer(content, 0);
        server.start();
        write(content, "info.xml", bundled().replace("20250101000000</date>", NEW_DATE + "</date>"));
        write(content, "index.html", "<html>new</html>");
    }

    /** The bundled info.xml, pointing at the server. */
    public String bundled() throws Exception {
        return bundled(server);
    }

    /** The bundled info.xml, pointing at this server (if any). */
    public static String bundled(SyncServer server) throws Exception {
        String info = read(new File("src/main/assets/app/info.xml"));
        return server == null ? info : info.replace("127.0.0.1:18080", "127.0.0.1:" + server.getListeningPort());
    }

    /** Installs this info.xml as the app's own. */
    public void install(String info) throws Exception {
        write(folder, "info.xml", info);
        app.readServerXMLInfo();
    }

    public static void write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper while the app's threads work, until done or 10 s are up. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        return await(10000, done);
    }

    public static boolean await(long millis, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
