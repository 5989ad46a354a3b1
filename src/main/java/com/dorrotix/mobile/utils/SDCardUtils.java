package com.dorrotix.mobile.utils;

import java.io.File;
import java.text.DecimalFormat;

public class SDCardUtils {

	public static void createDirectoryIfNeeded(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Size of a file or of everything under a folder, as "0B", "12.5KB", "3.2MB" or "1.05GB".
	 */
	public static String getAutoFileOrFilesSize(String path) {
		return formatFileSize(getSize(new File(path)));
	}

	private static long getSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}

	private static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size == 0) {
			return "0B";
		} else if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "MB";
		}
		return df.format((double) size / 1073741824) + "GB";
	}

	/**
	 * Deletes a file, or a folder with everything in it. With deleteRoot false a folder itself is
	 * kept and only emptied.
	 */
	public static void recursionDeleteFile(File file, boolean deleteRoot) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					recursionDeleteFile(child, true);
				}
			}
		}
		if (deleteRoot) {
			file.delete();
		}
	}
}
