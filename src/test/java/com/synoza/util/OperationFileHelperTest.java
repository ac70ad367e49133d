/*
 * Exercises OperationFileHelper's folder layout and file operations in Robolectric's sandbox with
 * a plain Application. The tests cover copying the bundled app assets, unzipping with entries kept
 * inside the target, and the sync list from files.txt, popped and persisted across a new helper.
 * They also cover moving a file, emptying a folder, decrypting AES in place and reporting free
 * space. setUp builds a fresh helper for each test. write and zip create the inputs, and zip
 * always writes cache/test.zip with each entry's content equal to its own name.
 */
package com.synoza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class OperationFileHelperTest {

    private OperationFileHelper helper;

    @Before
    public void setUp() {
        helper = new OperationFileHelper(RuntimeEnvironment.getApplication());
    }

    private static void write(File file, String text) throws IOException {
        // Creating the parent folders first lets tests write nested paths such as img/a.png or
        // a/b.txt directly.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private File zip(String... names) throws IOException {
        File zip = new File(helper.getCacheFolder(), "test.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            // Each entry holds its own name as text, so content can be checked against the name,
            // as with js/app.js.
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    @Test
    public void bundledAppIsCopiedIntoTheFileFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OperationFileHelper.copyAssetDirToDataDir(app, "app", helper.getFileFolder());
        assertTrue(new File(helper.getFileFolder(), "splash/icon.png").exists());
        // A non-null ServerXMLInfo shows that info.xml was among the copied assets and parses.
        assertNotNull(ServerXMLInfo.read(app, helper.getFileFolder()));
    }

    @Test
    public void unzipWritesNestedEntriesIntoTheFolder() throws Exception {
        OperationFileHelper.unzip(zip("index.html", "js/app.js"), helper.getFileFolder());
        assertEquals("js/app.js", OperationFileHelper.getStringFromFile(helper.getFileFolder() + "/js/app.js"));
        assertTrue(new File(helper.getFileFolder(), "index.html").exists());
    }

    @Test
    public void unzipRefusesEntriesOutsideTheFolder() throws Exception {
        try {
            // The entry ../evil.txt would land in the data folder, where the assert below looks.
            // unzip must throw IOException without writing it.
            OperationFileHelper.unzip(zip("../evil.txt"), helper.getFileFolder());
            fail();
        } catch (IOException expected) {
            assertFalse(new File(helper.getDataFolder(), "evil.txt").exists());
        }
    }

    @Test
    public void syncListIsLoadedAfterAnUpdatePoppedAndPersisted() throws Exception {
        File folder = helper.getFileFolder();
        // files.txt mixes CRLF and LF line ends and ends in a blank line. The expected list size
        // of 2 shows that both kinds of line end split entries and that empty lines are dropped.
        write(new File(folder, "files.txt"), "img/a.png\r\nimg/b.png\n\n");
        write(new File(folder, "img/a.png"), "old");

        // Loads the list from files.txt and deletes listed files that already exist, so the old
        // img/a.png is gone while both names stay in the list.
        helper.deleteObsoleteFiles();

        assertFalse(new File(folder, "img/a.png").exists());
        assertEquals(2, helper.getSyncList().size());
        helper.persistSyncList();
        assertEquals("img/a.png", helper.popSyncList());
        // Persisting after the pop saves the shortened list, so a new helper that reads it resumes
        // at img/b.png and returns null once the list is empty.
        helper.persistSyncList();
        OperationFileHelper restarted = new OperationFileHelper(RuntimeEnvironment.getApplication());
        restarted.readSyncList();
        assertEquals("img/b.png", restarted.popSyncList());
        assertNull(restarted.popSyncList());
    }

    @Test
    public void noSyncListFileMeansNoList() {
        helper.readSyncList();
        // Without files.txt the list stays null, not empty, and popping also gives null.
        assertNull(helper.getSyncList());
        assertNull(helper.popSyncList());
    }

    @Test
    public void moveCreatesTheTargetFolder() throws Exception {
        write(new File(helper.getUploadFolder(), "photo.jpg"), "jpg");
        // pics/new does not exist beforehand. move creates it, writes p.jpg there and removes the
        // source file.
        OperationFileHelper.move(helper.getDataFolder() + "/upload", "photo.jpg", helper.getFileFolder() + "/pics/new", "p.jpg");
        assertFalse(new File(helper.getUploadFolder(), "photo.jpg").exists());
        assertEquals("jpg", OperationFileHelper.getStringFromFile(helper.getFileFolder() + "/pics/new/p.jpg"));
    }

    @Test
    public void recursionDeleteFileEmptiesButKeepsTheFolder() throws Exception {
        write(new File(helper.getSyncFolder(), "a/b.txt"), "x");
        // The contents are removed, including the nested folder a, but the sync folder itself
        // remains as an empty directory.
        OperationFileHelper.RecursionDeleteFile(helper.getSyncFolder());
        assertTrue(new File(helper.getDataFolder(), "sync").isDirectory());
        assertEquals(0, new File(helper.getDataFolder(), "sync").list().length);
    }

    @Test
    public void aesDecryptsInPlace() throws Exception {
        File plain = new File(helper.getCacheFolder(), "plain.txt");
        File zip = new File(helper.getCacheFolder(), "full.zip");
        write(plain, "zip bytes");
        String key = "0123456789abcdef";
        CryptoUtils.doCryptoInAES(Cipher.ENCRYPT_MODE, key, plain, zip, Config.CRYPTO_IV.getBytes());
        // Decrypting with zip as both input and output checks that the in-place case gives back
        // the original text.
        CryptoUtils.doCryptoInAES(Cipher.DECRYPT_MODE, key, zip, zip, Config.CRYPTO_IV.getBytes());
        assertEquals("zip bytes", OperationFileHelper.getStringFromFile(zip.getPath()));
    }

    @Test
    public void freeSpaceIsRealUnderRobolectric() {
        // Both sizes must be positive, so a sandbox reporting zero free space fails here.
        assertTrue(helper.getAvailableBytes() > 0);
        assertTrue(FileSizeUtil.getAvailableExternalMemorySize() > 0);
    }
}
