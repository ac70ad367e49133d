package com.synoza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The app's folders (data folder with files, cache, sync and upload) and the file operations on them.
 * The data folder lies in app-internal storage, so every instance resolves the same folders from any Context.
 */
public class OperationFileHelper {

	private static final String LOG_TAG = "OperationFileHelper";
	/** Lists the files of the current update that are still to be lazy-loaded, one relative path or URL a line. */
	private static final String SYNC_LIST_FILE = "files.txt";

	private final File dataFolder;
	private List<String> syncList;

	public OperationFileHelper(Context context) {
		dataFolder = new File(context.getFilesDir(), GenConfig.APP_FOLDER_NAME);
	}

	private File folder(File folder) {
		folder.mkdirs();
		return folder;
	}

	public File getDataFolder() {
		return folder(dataFolder);
	}

	public File getFileFolder() {
		return folder(new File(dataFolder, Config.FILE_FOLDER));
	}

	public File getCacheFolder() {
		return folder(new File(dataFolder, Config.CACHE_FOLDER));
	}

	public File getSyncFolder() {
		return folder(new File(dataFolder, Config.SYNC_FOLDER));
	}

	public File getUploadFolder() {
		return folder(new File(dataFolder, Config.UPLOAD_FOLDER));
	}

	/** (Re)creates the folder tree, e.g. after the data folder was deleted. */
	public void initFolders() {
		getFileFolder();
		getCacheFolder();
		getSyncFolder();
		getUploadFolder();
	}

	public void clearFileFolder() {
		RecursionDeleteFile(getFileFolder());
	}

	public void clearSyncFolder() {
		RecursionDeleteFile(getSyncFolder());
	}

	public boolean deleteSyncFile(String fileName) {
		File file = new File(getSyncFolder(), fileName);
		try {
			return isInsideFolder(getSyncFolder(), file) && file.delete();
		} catch (IOException e) {
			return false;
		}
	}

	/** Free bytes on the data folder's volume. */
	public long getAvailableBytes() {
		return getDataFolder().getUsableSpace();
	}

	/** Loads the sync list from files.txt of the file folder; null when the update shipped none. */
	public void readSyncList() {
		File file = new File(getFileFolder(), SYNC_LIST_FILE);
		syncList = null;
		if (file.exists()) {
			try {
				syncList = new ArrayList<String>();
				for (String line : getStringFromFile(file.getPath()).split("\n")) {
					if (!line.trim().isEmpty()) {
						syncList.add(line.trim());
					}
				}
			} catch (IOException e) {
				Log.w(LOG_TAG, "Could not read sync list: " + e.getLocalizedMessage());
			}
		}
	}

	public List<String> getSyncList() {
		return syncList;
	}

	/** Removes and returns the head of the sync list; null when it is empty. */
	public String popSyncList() {
		return syncList == null || syncList.isEmpty() ? null : syncList.remove(0);
	}

	/** Writes what is left of the sync list back to files.txt, so a restart goes on where it stopped. */
	public void persistSyncList() {
		if (syncList != null) {
			StringBuilder sb = new StringBuilder();
			for (String entry : syncList) {
				sb.append(entry).append("\n");
			}
			try {
				copyInputStreamToFile(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")), new File(getFileFolder(), SYNC_LIST_FILE));
			} catch (IOException e) {
				Log.w(LOG_TAG, "Could not write sync list: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Runs after an update was unpacked: loads its sync list and deletes the local copies of the files
	 * it names, which the update changed but left out of the zip (they are lazy-loaded next).
	 */
	public void deleteObsoleteFiles() {
		readSyncList();
		if (syncList != null) {
			for (String entry : syncList) {
				File file = new File(getFileFolder(), entry);
				try {
					if (isInsideFolder(getFileFolder(), file)) {
						file.delete();
					}
				} catch (IOException e) {
					Log.w(LOG_TAG, "Could not check " + entry);
				}
			}
		}
	}

	/** Copies the asset folder assetDir with all its subfolders into targetDir. */
	public static void copyAssetDirToDataDir(Context context, String assetDir, File targetDir) throws IOException {
		AssetManager assets = context.getAssets();
		targetDir.mkdirs();
		for (String name : assets.list(assetDir)) {
			String path = assetDir + "/" + name;
			if (assets.list(path).length > 0) {
				copyAssetDirToDataDir(context, path, new File(targetDir, name));
			} else {
				// An asset listing may name a file of a subfolder ("splash/icon.png").
				File target = new File(targetDir, name);
				target.getParentFile().mkdirs();
				copyInputStreamToFile(assets.open(path), target);
			}
		}
	}

	/** Deletes everything inside the folder; the folder itself stays. */
	public static void RecursionDeleteFile(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				RecursionDeleteFolder(child);
			}
		}
	}

	/** Deletes the file or folder with everything inside. */
	public static void RecursionDeleteFolder(File file) {
		RecursionDeleteFile(file);
		file.delete();
	}

	public static long folderSize(File folder) {
		long size = 0;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				size += child.isDirectory() ? folderSize(child) : child.length();
			}
		}
		return size;
	}

	public static String getStringFromFile(String path) throws IOException {
		return new String(readBytes(new FileInputStream(path)), "UTF-8");
	}

	/** The response body exactly as sent. */
	public static String readInputStreamToString(HttpURLConnection connection) throws IOException {
		return new String(readBytes(connection.getInputStream()), "UTF-8");
	}

	/** Sets the text of the first element named tag; 1 when the file was written, 0 when not. */
	public static int updateXMLFile(File xml, String tag, String value) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
			NodeList nodes = doc.getElementsByTagName(tag);
			if (nodes.getLength() == 0) {
				return 0;
			}
			nodes.item(0).setTextContent(value);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
			return 1;
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not update " + tag + " in " + xml + ": " + e.getLocalizedMessage());
			return 0;
		}
	}

	/** Moves srcDir/srcName to dstDir/dstName; dstDir is created when missing. */
	public static boolean move(String srcDir, String srcName, String dstDir, String dstName) {
		File dst = new File(dstDir, dstName);
		dst.getParentFile().mkdirs();
		return new File(srcDir, srcName).renameTo(dst);
	}

	public static String getMimeType(String fileName) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
	}

	/** Copies the EXIF data of src to dst, except the given tags (dst was resized and rotated). */
	public static void copyExif(String srcPath, String dstPath, String[] exceptTags) throws IOException, IllegalAccessException {
		ExifInterface src = new ExifInterface(srcPath);
		ExifInterface dst = new ExifInterface(dstPath);
		List<String> skip = Arrays.asList(exceptTags);
		for (Field field : ExifInterface.class.getFields()) {
			if (field.getName().startsWith("TAG_") && field.getType() == String.class && !skip.contains(field.get(null))) {
				String value = src.getAttribute((String) field.get(null));
				if (value != null) {
					dst.setAttribute((String) field.get(null), value);
				}
			}
		}
		dst.saveAttributes();
	}

	public static void copy(File src, File dst) throws IOException {
		copyInputStreamToFile(new FileInputStream(src), dst);
	}

	/** Writes the stream to the file and closes the stream. */
	public static void copyInputStreamToFile(InputStream in, File dst) throws IOException {
		try {
			write(in, new FileOutputStream(dst));
		} finally {
			in.close();
		}
	}

	/** Unpacks the zip into targetFolder; entries that would land outside it are refused. */
	public static void unzip(File zip, File targetFolder) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(targetFolder, entry.getName());
				if (!isInsideFolder(targetFolder, file)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					write(in, new FileOutputStream(file));
				}
			}
		} finally {
			in.close();
		}
	}

	/** Copies the stream into out and closes out. */
	private static void write(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/** Reads the stream to its end and closes it. */
	static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			write(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
