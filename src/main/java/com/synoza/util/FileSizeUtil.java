package com.synoza.util;

import android.os.Environment;

public class FileSizeUtil {

	/** Free bytes on the storage volume (File.getUsableSpace, real under Robolectric too, unlike StatFs). */
	public static long getAvailableExternalMemorySize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
