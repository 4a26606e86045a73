/*
 * Static helpers that resolve, write, count, delete, media-scan and read files under the external
 * files directory returned by BralatroLogger's singleton. getAbsolutePath is the shared path
 * builder: it trims and strips slashes, checks that external storage is mounted, and can create
 * the directory. savesBytesToFile, fileExists and the three-argument registerFile build on it.
 * Most methods catch their own exceptions and report failure as null, false, 0 or an empty string
 * rather than throwing.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SdCardTools {
	/**
	 * Returns the absolute path for an SD card directory and filename. SD card
	 * must be mounted for this method to work.
	 * 
	 * @param subdir
	 *            directory on the SD card
	 * @param filename
	 *            filename for the file
	 * @param createDirectories
	 *            generate the directory structure if it does not exist
	 * @return absolute path of the file or null if unable to find.
	 */
	public static final String getAbsolutePath(String subdir, String filename,
			boolean createDirectories) {
		try {
			// A null subdir means the files directory itself, while a null filename yields no
			// path.
			if (subdir == null)
				subdir = "";
			if (filename == null)
				return null;

			subdir = subdir.trim();
			String trimmedFilename = filename.trim();

			if (trimmedFilename.startsWith("/"))
				trimmedFilename.substring(1);
			if (subdir.startsWith("/"))
				subdir = subdir.substring(1);
			// Example: subdir " /photos/ " becomes "photos", giving the files directory plus
			// "/photos/" and the name.
			if (subdir.endsWith("/"))
				subdir = subdir.substring(0, subdir.length() - 1);

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(BralatroLogger.getInstance()
						.getExternalFilesDir()
						+ "/" + subdir);
				
				// Without createDirectories, a path to a missing directory is still returned, so
				// callers must check existence themselves.
				if (createDirectories) {
					if (!dir.exists())
						dir.mkdirs();
				}

				return new File(dir, trimmedFilename).getAbsolutePath();
			}
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.getAbsolutePath", e);
			return null;
		}
		// Reached when storage is not mounted.
		return null;
	}

	/**
	 * Writes bytes to a file.
	 * 
	 * @param subdir
	 * @param filename
	 * @param bytes
	 * @return absolute path of the file, or null if the path could not be
	 *         resolved or no bytes were given.
	 */
	public static final String savesBytesToFile(String subdir, String filename,
			byte[] bytes) {
		// Passing true creates the directories before any write.
		String absolutePath = getAbsolutePath(subdir, filename, true);
		if (absolutePath == null || bytes == null)
			return null;

		try {
			// getAbsolutePath already returned null if storage was unmounted, so this check only
			// matters if the state changed in between; the path is then returned without writing.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return absolutePath;
			}
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.saveBytesToFile", e);
			return absolutePath;
		}

		FileOutputStream fos = null;
		try {
			// Overwrite mode replaces any existing file at that path.
			fos = new FileOutputStream(new File(absolutePath));
			fos.write(bytes);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.saveBytesToFile", e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e2) {
			}
		}
		// The path comes back even when the write failed, so a non-null result does not show that
		// the bytes are on disk.
		return absolutePath;
	}

	public static final boolean fileExists(String subdir, String filename)
			throws IOException {
		try {

			String absPath = getAbsolutePath(subdir, filename, false);

			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// This IOException is caught just below, so callers get false rather than an
				// exception when storage is unmounted.
				throw new IOException();
			}
			return new File(absPath).exists();
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.fileExists", e);
		}
		return false;
	}

	public static final void registerFile(Context context, String subdir,
			String filename) {
		try {
			// The path is resolved without creating directories; null means storage is unmounted
			// or no filename was given.
			String absPath = getAbsolutePath(subdir, filename, false);
			if (absPath == null)
				return;

			registerFile(context, absPath);
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.registerFile", e);
		}
	}

	public static final void registerFile(Context context, String filename) {
		if (filename == null)
			return;

		try {
			File f = new File(filename);
			Uri contentUri = Uri.fromFile(f);
			// Asks the media scanner to index this single file.
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
			context.sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.registerFile", e);
		}
	}

	public static final int filesInDirectory(String subdir) {
		int fileCount = 0;

		try {
			// A null subdir throws here, is caught, and yields 0.
			subdir = subdir.trim();
			if (subdir.startsWith("/"))
				subdir = subdir.substring(1);

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(BralatroLogger.getInstance()
						.getExternalFilesDir()
						+ "/" + subdir);
				if (dir.exists()) {
					String[] list = dir.list();
					if (list != null) {
						// Every entry that list() returns is counted, including subdirectories.
						fileCount = list.length;
					}
				}
			}
		} catch (Exception e) {
		}

		return fileCount;
	}

	/**
	 * Deletes the oldest file in a given directory.
	 * 
	 * @param aDirectory
	 *            Name of the directory to look for
	 * @return Absolute path of the deleted file or null if nothing was found /
	 *         deleted.
	 */
	public static final String deleteOldestFileInDirectory(String aDirectory) {
		String result = null;

		try {
			aDirectory = aDirectory.trim();
			if (aDirectory.startsWith("/"))
				aDirectory = aDirectory.substring(1);

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(BralatroLogger.getInstance()
						.getExternalFilesDir()
						+ "/" + aDirectory);
				if (dir.exists()) {
					String[] list = dir.list();
					if (list != null) {
						String oldest = null;
						// The oldest == null test makes the first regular file the initial
						// candidate whatever oldestDate starts at. Example: files modified at 500,
						// 200 and 300 leave the one at 200 selected; directories are skipped by
						// isFile.
						long oldestDate = 0;
						for (int i = 0; i < list.length; i++) {
							File file = new File(dir, list[i]);
							if (file.exists() && file.isFile()) {
								if (oldest == null || file.lastModified() < oldestDate) {
									oldest = list[i];
									oldestDate = file.lastModified();
								}
							}
						}

						if (oldest != null) {
							File file = new File(dir, oldest);
							// The boolean result of delete is not checked, so the path is returned
							// even if the file remains.
							file.delete();
							result = file.getAbsolutePath();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static final String loadStringFromSdCard(Context context,
			String filename) {
		// A denied permission returns an empty string, which is indistinguishable from a missing
		// or empty file.
		if (BralatroTools.checkSelfPermission(context,
				android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			BralatroTools
					.logWarning("SdCardTools",
							"Insufficient permissions to read from external storage");
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		FileReader reader = null;
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				// Files are read from the root of the files directory; any subdirectory has to be
				// part of filename.
				File dir = new File(BralatroLogger.getInstance()
						.getExternalFilesDir()
						+ "/");

				if (dir.exists()) {
					File file = new File(dir, filename);
					if (file.exists()) {
						char[] buff = new char[8096];
						reader = new FileReader(file);
						int bytesRead = 0;
						while ((bytesRead = reader.read(buff)) != -1) {
							// Only the first bytesRead chars are appended, because the last read
							// may fill just part of the buffer.
							buffer.append(buff, 0, bytesRead);
						}
					}
				}
			}
		} catch (Exception e) {

		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
		}

		return buffer.toString();
	}
}
