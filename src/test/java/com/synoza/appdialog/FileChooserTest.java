/*
 * Checks that a file picked in the chooser is copied into the upload folder and reported to the
 * page. The nested provider, registered under the "documents" authority, serves files of the app's
 * cache folder by the uri's last segment. choose writes such a file, sends showFileChooser over
 * the page's port, and answers the chooser with the document's uri. It then idles the main looper
 * so the copy and the callback script finish. Native graphics mode lets the photo tests encode and
 * decode real bitmaps.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.Page.lastScript;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** J12 file chooser: chosen documents and photos land in the upload folder and the page is told. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserTest {

    private AppdialogApplication app;
    private Page page;

    /** Another app's documents: the files of the cache folder, by name (its last path segment, which may name a folder too). */
    public static class Documents extends QueryOnlyProvider {
        /**
         * getLastPathSegment decodes the escaped segment, so "notes%2F…" turns back into "notes/…"
         * and the file resolves inside the notes subfolder of the cache.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the display name and size columns are filled, whatever projection the caller
            // asks for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only; a file missing from the cache surfaces as FileNotFoundException from
            // ParcelFileDescriptor.open.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Documents.class, "documents");
        page = new Page();
    }

    /** The page asks for the chooser (resizeTo left out when null), which picks a document of another app, by its content:// uri. */
    private File choose(String mode, Integer resizeTo, String name, byte[] content) throws Exception {
        Files.write(new File(app.getCacheDir(), name).toPath(), content);
        // Uri.encode escapes slashes and quotes, so a name like "notes/x.txt" stays a single path
        // segment instead of a nested path.
        Uri uri = Uri.parse("content://documents/" + Uri.encode(name));
        // JSONObject.put with a null value removes the key, which is how a null resizeTo is left
        // out of the params.
        page.send("showFileChooser", new JSONObject().put("mode", mode).put("resizeTo", resizeTo).put("maxFiles", 1).toString());
        // Feeds RESULT_OK and the uri back to the activity that the chooser request started.
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // For a name containing a folder, this path is not where the copy lands; the folder test
        // builds its own expected path.
        return new File(app.getOperationFileHelper().getUploadFolder(), name);
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality of 90 affects only JPEG, since PNG is lossless; the PNG test therefore
        // expects the copy to match byte for byte.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void chosenDocumentLandsInTheUploadFolder() throws Exception {
        File uploaded = choose("doc", null, "report.txt", "minutes".getBytes("UTF-8"));
        assertEquals("minutes", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
        // The page's JSON text is passed inside single quotes, followed by a fileType field.
        assertTrue(lastScript(), lastScript().startsWith("cb('{\"filePath\":\"report.txt\", \"fileType\":"));
    }

    @Test
    public void documentNamedWithAFolderAndQuotesLandsInTheUploadFolderAndReachesThePageWhole() throws Exception {
        // Files.write does not create parent folders, so "notes" must exist before choose writes
        // into it.
        new File(app.getCacheDir(), "notes").mkdir();
        choose("doc", null, "notes/Anna's \"list\".txt", "milk".getBytes("UTF-8"));
        // Only the last part of the name survives in the upload folder; the "notes/" part is
        // dropped.
        File uploaded = new File(app.getOperationFileHelper().getUploadFolder(), "Anna's \"list\".txt");
        assertEquals("milk", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
        // the page's JSON text in a quoted script: Anna\'s \\"list\\".txt there reads Anna's "list".txt
        assertTrue(lastScript(), lastScript().startsWith("cb('{\"filePath\":\"Anna\\'s \\\\\"list\\\\\".txt\", \"fileType\":"));
    }

    @Test
    public void photoWithoutResizeIsCopiedWhole() throws Exception {
        byte[] photo = image(60, 40, Bitmap.CompressFormat.PNG);
        assertArrayEquals(photo, Files.readAllBytes(choose("image", null, "photo.png", photo).toPath()));
    }

    @Test
    public void photoIsResizedAndTurnedByItsExifOrientation() throws Exception {
        File original = new File(app.getCacheDir(), "original.jpg");
        Files.write(original.toPath(), image(200, 100, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(original);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // With resizeTo 50 the longest side becomes 50, and the 90° turn swaps the sides: 200×100
        // becomes 25 wide and 50 high.
        Bitmap uploaded = BitmapFactory.decodeFile(choose("image", 50, "photo.jpg", Files.readAllBytes(original.toPath())).getPath());
        assertEquals(25, uploaded.getWidth());
        assertEquals(50, uploaded.getHeight());
    }
}
