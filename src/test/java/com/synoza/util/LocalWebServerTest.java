/*
 * Starts a LocalWebServer over a files folder under the app's files directory that holds one
 * index.html, then checks it over real HTTP. One test fetches the page and checks the loopback
 * URL, the status, the content type and the body. The other checks that a missing name and a path
 * climbing to the parent folder both get 404. setUp and tearDown start and stop a fresh server for
 * each test.
 */
package com.synoza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalWebServerTest {

    private File fileFolder;
    private LocalWebServer server;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The served folder is a child of filesDir, so its parent exists and can hold a file
        // outside the served tree.
        fileFolder = new File(app.getFilesDir(), "files");
        fileFolder.mkdirs();
        write(new File(fileFolder, "index.html"), "<html>start</html>");
        server = new LocalWebServer(app, fileFolder);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void servesPagesOfTheFileFolderOnLoopback() throws IOException {
        String url = server.getUrl();
        // The URL is also the failure message, so a wrong host or port shows in the report. It
        // must end with a slash because page names are appended straight after it.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/"));

        HttpURLConnection connection = (HttpURLConnection) new URL(url + "index.html").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("text/html", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("<html>start</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void servesNothingElse() throws IOException {
        // secret.txt really exists beside the served folder, so a 404 for ../secret.txt shows that
        // requests stay inside the served folder, not that the file is absent.
        write(new File(fileFolder.getParentFile(), "secret.txt"), "secret");

        assertEquals(404, ((HttpURLConnection) new URL(server.getUrl() + "missing.html").openConnection()).getResponseCode());
        assertEquals(404, ((HttpURLConnection) new URL(server.getUrl() + "../secret.txt").openConnection()).getResponseCode());
    }
}
