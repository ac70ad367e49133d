/*
 * Runs SyncState's version check against the server that SyncFixture starts, installing a chosen
 * info.xml for each check. The bundled info.xml is older than the server's version, so it gets an
 * incremental zip, or a full one when its full date is 0. NEW_DATE reads as in sync, and an
 * unknown app name gives an error. The last test calls JSONParser directly to see how a GET
 * carries its parameters and what a second request on the same parser returns.
 */
package com.synoza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synoza.appdialog.SyncFixture;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version check against the stand-in server: nop, an update zip, an error. */
@RunWith(RobolectricTestRunner.class)
public class SyncStateTest {

    @Rule
    public final SyncFixture fx = new SyncFixture();

    /** Asks the server as the app does and waits for the answer (the app's handler is not run). */
    private SyncState check(String info) throws Exception {
        fx.install(info);
        SyncState state = new SyncState(fx.app);
        state.getSyncStateAsync(fx.app.getServerXMLInfo());
        // Polls every 20 ms, up to 500 times or about 10 s, until the state leaves STATE_PENDING.
        // On a timeout the pending state is returned, and the caller's assert fails.
        for (int i = 0; i < 500 && state.getState() == SyncState.STATE_PENDING; i++) {
            Thread.sleep(20);
        }
        return state;
    }

    @Test
    public void theServersVersionIsInSync() throws Exception {
        // Replacing the bundled date with NEW_DATE makes the app as new as the server's version.
        assertEquals(SyncState.STATE_INSYNC, check(fx.bundled().replace("20250101000000</date>", SyncFixture.NEW_DATE + "</date>")).getState());
    }

    @Test
    public void anOlderVersionGetsAZipOfTheAnnouncedSizeAndSha1() throws Exception {
        SyncState state = check(fx.bundled());
        assertEquals(SyncState.STATE_NEEDSYNC, state.getState());
        assertEquals("incremental", state.getType());
        byte[] zip;
        try (InputStream in = new URL(state.getUrl()).openStream()) {
            zip = in.readAllBytes();
        }
        // The zip is fetched from the announced URL. Its length must equal the size, and its
        // SHA-1, formatted as 40 lowercase hex digits with leading zeros, must equal sha1.
        assertEquals(zip.length, state.getSizeAsLong().longValue());
        assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(zip))), state.getSha1());

        // Setting the full date to 0 turns the same check into a full package.
        assertEquals("full", check(fx.bundled().replace("<full>20250101000000</full>", "<full>0</full>")).getType());
    }

    @Test
    public void anAppTheServerDoesNotKnowIsAnError() throws Exception {
        SyncState state = check(fx.bundled().replace("<app>employee</app>", "<app>other</app>"));
        assertEquals(SyncState.STATE_ERROR, state.getState());
        assertNotNull(state.getError());
    }

    @Test
    public void aReusedParserSendsItsGetWithoutBodyAndGivesNoEarlierAnswer() throws Exception {
        // Requests go straight to the fixture server's port, under the /app/ path it serves.
        String base = "http://127.0.0.1:" + fx.server.getListeningPort() + "/app/";
        HashMap<String, String> params = new HashMap<>();
        params.put("app", "employee");
        params.put("lsync", SyncFixture.NEW_DATE);
        JSONParser parser = new JSONParser();
        assertTrue(parser.makeHttpRequest(base + "app.php", "GET", params).contains("<type>nop</type>"));
        // the parameters arrive once, in the query: no form body that makes the request a POST
        assertEquals(List.of("employee"), fx.server.getRequests().get(0).getValue().get("app"));
        // missing.xml does not exist on the server, so the empty result shows the parser does not
        // return the earlier app.php answer.
        assertEquals("", parser.makeHttpRequest(base + "missing.xml", "GET", params));
    }
}
