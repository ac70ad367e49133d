/*
 * Feeds XMLParser, and the classes that read through it, fixed XML text. The inputs are info.xml
 * written into the file folder and read into ServerXMLInfo, an FCM answer, a missing or foreign
 * root, a sync response with CDATA and an empty error element, and empty input. It runs with a
 * plain Application, and SyncState is created with a null context, so only parsing is involved.
 */
package com.synoza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class XMLParserTest {

    private static ByteArrayInputStream xml(String text) {
        // getBytes without a charset uses the platform default, and the XML here is plain ASCII,
        // so the bytes are the same under any common default.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void infoXmlOfTheFileFolderIsReadIntoServerXMLInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new OperationFileHelper(app).getFileFolder();
        FileOutputStream out = new FileOutputStream(new File(folder, "info.xml"));
        // The element names differ from the getters: full is read by getLfsync, and
        // hidesoftbuttons with the text true comes back as a boolean.
        out.write(("<?xml version=\"1.0\"?><info><app>employee</app><date>20250101120000</date><full>20241231000000</full>"
                + "<serverprotocol>http://</serverprotocol><servername>127.0.0.1:8080</servername>"
                + "<hidesoftbuttons>true</hidesoftbuttons><conversationReadHandler>read</conversationReadHandler></info>").getBytes());
        out.close();

        ServerXMLInfo info = ServerXMLInfo.read(app, folder);

        assertEquals("employee", info.getAppId());
        assertEquals("20250101120000", info.getDate());
        assertEquals("20241231000000", info.getLfsync());
        assertEquals("127.0.0.1:8080", info.getServerName());
        assertTrue(info.getHideSoftbuttons());
        assertEquals("read", info.getConversationReadHandler());
    }

    @Test
    public void fcmAnswerIsReadFromAResponseRoot() {
        // The FCM answer is the text of a gcm element under a response root.
        assertEquals("ok", Config.getServerResponse("<response><gcm>ok</gcm></response>").getFCMResponse());
    }

    @Test
    public void noRootOrNoXmlGivesNull() {
        // A document whose root is not info and text that is not XML both give null instead of
        // throwing.
        assertNull(XMLParser.getInfos(xml("<other><app>x</app></other>"), "info"));
        assertNull(XMLParser.getInfos(xml("not xml"), "info"));
    }

    @Test
    public void responseFillsSyncStateWithCdataAndLeavesErrorNull() throws Exception {
        SyncState state = new SyncState(null);
        // CDATA keeps the script's < as plain text, and size is read as a number, 48213 becoming a
        // Long.
        XMLParser.parseInfoXML(state, xml("<response><type>full</type><size>48213</size><sha1>3f1c</sha1>"
                + "<url>http://127.0.0.1:8080/full.zip</url><script><![CDATA[if (a < b) go();]]></script></response>"), "response");

        assertEquals("full", state.getType());
        assertEquals(Long.valueOf(48213), state.getSizeAsLong());
        assertEquals("3f1c", state.getSha1());
        assertEquals("http://127.0.0.1:8080/full.zip", state.getUrl());
        assertEquals("if (a < b) go();", state.getScript());
        // With no error element, error stays null, which tells this answer apart from the empty
        // error below.
        assertNull(state.getError());
    }

    @Test
    public void errorElementIsTakenEvenWhenEmpty() throws Exception {
        SyncState state = new SyncState(null);
        XMLParser.parseInfoXML(state, xml("<response><error/></response>"), "response");
        // An empty error element gives the empty string, not null, so a check for null still sees
        // an error.
        assertEquals("", state.getError());
    }

    @Test(expected = Exception.class)
    public void emptyResponseThrows() throws Exception {
        // Empty input has no root element at all, and parseInfoXML throws on it instead of
        // returning null as getInfos does.
        XMLParser.parseInfoXML(new SyncState(null), xml(""), "response");
    }
}
