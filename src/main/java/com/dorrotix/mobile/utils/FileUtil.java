/*
 * Helpers for checking whether external storage is mounted and for reading a whole UTF-8 stream
 * into a String.
 */
package com.dorrotix.mobile.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {

	public static boolean isSDCardAvailable() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reads a UTF-8 text and closes the stream. A null stream gives "".
	 */
	public static String readTextFile(InputStream in) {
		if (in == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with '\n' and no trailing newline; "a\r\nb\n" gives "a\nb".
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		} catch (IOException e) {
			// After a read error, the text read up to that point is returned.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed on every path, including after a read error.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
