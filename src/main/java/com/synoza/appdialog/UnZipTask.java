/*
 * Extracts a downloaded update archive from the cache folder into the app's file folder and
 * reports a UNZIP_* result code to the handler. It prefers full.zip, which first clears the file
 * folder, and otherwise uses incremental.zip. It then checks free space and, when a sync secret
 * exists, AES-decrypts the archive before extracting it. init must run before run, because run
 * relies on the handler, application and entry list that init sets. doUnzip records each extracted
 * file name, which inEntries later looks up.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

public class UnZipTask implements Runnable {
	public static final int UNZIP_OK = 0;
	public static final int UNZIP_NO_SPACE = 1;
	public static final int UNZIP_ERROR_UNZIP = 2;
	public static final int UNZIP_ERROR_NOZIP = 3;
	public static final int UNZIP_ERROR_DECODEZIP = 4;
	
	private static final String LOG_TAG="UnZipTask";
	
	private AppdialogApplication appdialogApplication;
	private Handler mHandler;
	private ArrayList<String> zipEntries; 
	private Long zipExpandSize;
	
	
	public void init(AppdialogApplication appdialogApplication, Handler handler, Long expandSize){
		this.appdialogApplication = appdialogApplication;
		this.mHandler = handler;
		zipExpandSize = expandSize;
		zipEntries = new ArrayList<String>();
	}
	
	public void run() {
		Message msg = new Message();
		File saveZipFile = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(), "full.zip");		
		if(saveZipFile.exists()){
			// A full archive replaces everything, so the folder is emptied here, before the space
			// check below.
			appdialogApplication.getOperationFileHelper().clearFileFolder();						
		} else {
			saveZipFile = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(), "incremental.zip");
			if(!saveZipFile.exists()){
				msg.what = UNZIP_ERROR_NOZIP;
				mHandler.sendMessage(msg);
				return;
			}
		}
		// A null expand size skips the space check entirely.
		if(zipExpandSize!=null && (appdialogApplication.getOperationFileHelper().getAvailableBytes()<zipExpandSize)){
			msg.what = UNZIP_NO_SPACE;
		} else {
			File filesListOld = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), "files.txt");
			if(filesListOld.exists()){
				filesListOld.delete();
			}
			
			try{
				// Without a secret the archive is treated as a plain zip.
				if(appdialogApplication!=null && appdialogApplication.getSyncState()!=null && appdialogApplication.getSyncState().getSecret()!=null){
					// The same file is passed as both input and output.
					CryptoUtils.doCryptoInAES(Cipher.DECRYPT_MODE, appdialogApplication.getSyncState().getSecret(), saveZipFile, saveZipFile, "jKJkljdaLKJAdkla".getBytes());
				}
				
				// doUnzip returns 1 when at least one file was extracted
				int unzipResult = doUnzip(saveZipFile, appdialogApplication.getOperationFileHelper().getFileFolder());
				if(unzipResult==1){
					msg.what = UNZIP_OK;
				} else {
					msg.what = UNZIP_ERROR_UNZIP;	
				}
			}
			catch(Exception e){
				Log.w(LOG_TAG, "Could not decode zip file");
				msg.what = UNZIP_ERROR_DECODEZIP;
			}
		}
		
		mHandler.sendMessage(msg);
		// The archive is deleted after the handler is notified, whatever the outcome.
		saveZipFile.delete();
	}
	
	public int doUnzip(final File saveZipFile, final File fileFolder) {
		try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(saveZipFile))) {
			
			boolean isUnzip = false;
			ZipEntry zipEntry = null;
			String szName = "";

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					// Directory entry names end in a separator, so the last character is dropped,
					// e.g. "img/" becomes "img".
					szName = szName.substring(0, szName.length() - 1);
					File folder = new File(fileFolder + File.separator + szName);
					// An entry that resolves outside the target aborts the whole extraction, and
					// doUnzip returns 2, but files written before it stay on disk.
					if (!isInsideFolder(fileFolder, folder)) {
						throw new IOException("Zip entry outside target folder: " + zipEntry.getName());
					}
					folder.mkdirs();
				} else {
					File file = new File(fileFolder + File.separator + szName);
					if (!isInsideFolder(fileFolder, file)) {
						throw new IOException("Zip entry outside target folder: " + szName);
					}
					try{
						File tempFolder = file.getParentFile();
						tempFolder.mkdirs();
					}
					catch(Exception e){};
					
					file.createNewFile();
					try (FileOutputStream out = new FileOutputStream(file, false)) {
						int len;
						byte[] buffer = new byte[1024];
						// read returns -1 at the end of the current entry, not of the archive.
						while ((len = inZip.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							out.flush();
						}
					}
					isUnzip = true;
					zipEntries.add(szName);
				}
				inZip.closeEntry();

			}
			if (isUnzip) {
				Log.d(LOG_TAG,"unzip finish");
				return 1;
			}
			Log.d(LOG_TAG,"can not unzip");
			// Reached when the archive held only directories or no entries at all.
			return 2;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 2;
		} catch (IOException e) {
			e.printStackTrace();
			return 2;
		}
	}
	
	/**
	 * Matches names exactly as they appear in the archive, not full paths.
	 */
	public boolean inEntries(final String entry){
		return zipEntries.contains(entry);
	}
	
	private static boolean isInsideFolder(final File folder, final File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/files2" from matching the base
		// "/data/files".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

}
