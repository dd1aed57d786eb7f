/*
 * Small stream-based file helpers: a buffered file copy and a JPEG export of a bitmap. Both close
 * their streams in every case and report failure as IOException.
 */
package com.ar.talrolor.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies src to dest, replacing dest when it exists. The folder of dest must exist.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		// Nested try blocks: the output stream is opened inside the first one, so src is closed
		// even when dest cannot be opened, and each stream is closed even when copying fails.
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int n;
				// read returns -1 at end of file and may fill less than the buffer, so only the
				// first n bytes are written.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the bitmap to path as a JPEG of the given quality (0-100), replacing the file.
	 */
	public static void saveBitmapAsJpg(Bitmap bitmap, String path, int quality) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			// compress returns false when it cannot encode. The file at path has already been
			// created and is left in place even then.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
				throw new IOException("Failed to encode the bitmap as JPEG: " + path);
		} finally {
			out.close();
		}
	}
}
