/*
 * Reports whether external storage can be written and how many bytes on it the app may use.
 */
package com.ar.talrolor.util;

import android.os.Environment;

public class StorageUtils {
	/**
	 * True when the external storage is mounted for reading and writing.
	 */
	public static boolean externalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Bytes free for the app on the external storage; 0 when it is not available.
	 */
	public static long getAvailableExternalStorageSize() {
		if (!externalStorageAvailable())
			return 0;
		// getUsableSpace is the space this app may use, which can be less than the free space.
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
