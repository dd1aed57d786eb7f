/*
 * Gives each install an id. id writes a fresh random UUID to the file when the file does not
 * exist, and then always reads the id back from the file. Because id is static synchronized, two
 * threads of one process cannot both create the file. Any I/O failure reaches the caller as an
 * unchecked RuntimeException.
 */
package com.ar.db;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A unique id of this install: a random UUID written to a file in the app's files folder on first
 * use, so it stays the same until the app's data is cleared or the app is reinstalled.
 */
public class Installation {
	private static final String INSTALLATION_FILE = "INSTALLATION";

	public static synchronized String id(Context context) {
		File file = new File(context.getFilesDir(), INSTALLATION_FILE);
		try {
			if (!file.exists())
				writeInstallationFile(file);
			return readInstallationFile(file);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read or write the installation id", e);
		}
	}

	private static String readInstallationFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The buffer is sized to the file's length; a UUID string is 36 ASCII bytes.
			byte[] bytes = new byte[(int) file.length()];
			int off = 0;
			int n;
			// read may return fewer bytes than asked for, so the loop runs until the buffer is
			// full or the stream ends; off then counts the bytes actually read.
			while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1) {
				off += n;
			}
			return new String(bytes, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeInstallationFile(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
