/*
 * Small file helpers that report failure through a boolean or null instead of throwing.
 * writeString and readString convert text with a named charset and go through writeBytes and
 * readBytes. The create and delete helpers only act when the path is not already in the wanted
 * state.
 */
package com.selroza.risk.assist.info.info_get.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LorasFileUtil {
	/**
	 * Resolved once when the class loads, with a trailing slash so a file name can be appended
	 * directly.
	 */
	public static final String sdUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.MOUNT_UNMOUNT_FILESYSTEMS" };


	/**
	 * Returns true only when both storage permissions are granted to the caller or to this app.
	 */
	public static boolean checkFilePermission(Activity activity){
		int permission_w = activity.checkCallingOrSelfPermission(PERMISSIONS_STORAGE[0]);
		int permission_m = activity.checkCallingOrSelfPermission(PERMISSIONS_STORAGE[1]);
		if(permission_w!=PackageManager.PERMISSION_GRANTED || permission_m!=PackageManager.PERMISSION_GRANTED){
			return false;
		}else{
			return true;
		}
	}

	public static boolean createDirIfNotExist(String dirpath) {
		boolean r = true;
		File dir = new File(dirpath);
		// A path that exists as a regular file fails isDirectory, and mkdirs then returns false.
		if (!dir.isDirectory() || !dir.exists()) {
			r = false;
			try {
				r = dir.mkdirs();
			} catch (Exception err) {
			}
		}
		return r;
	}

	public static boolean createFileIfNotExist(String filepath) {
		boolean r = true;
		File file = new File(filepath);
		// Returns true when the file already exists, even though nothing was created.
		if (!file.exists()) {
			r = false;
			try {
				r = file.createNewFile();
			} catch (Exception err) {
			}
		}
		return r;
	}

	public static boolean deleteFileIfExist(String filepath) {
		boolean r = true;
		File file = new File(filepath);
		if (file.exists()) {
			r = false;
			try {
				r = file.delete();
			} catch (Exception err) {
			}

		}
		return r;
	}

	public static boolean writeBytes(String pathname, byte[] ps) {
		boolean r = true;
		try {
			// Opens the file without append, so any existing content is replaced.
			FileOutputStream fos = new FileOutputStream(pathname);
			fos.write(ps);
			fos.close();
		} catch (Exception err) {
			r = false;
			err.printStackTrace();
		}
		return r;
	}

	public static byte[] readBytes(String pathname) {
		byte[] ret = null;
		try {
			FileInputStream fis = new FileInputStream(pathname);
			// Sizes the buffer from available(), which for a local file is its length.
			ret = new byte[fis.available()];
			fis.read(ret);
			fis.close();
		} catch (Exception err) {
			// Any failure, including a missing file, gives null.
			ret = null;
		}
		return ret;
	}

	public static void writeString(String pathname, String str, String charCode){
		byte[] ps;
		try {
			ps = str.getBytes(charCode);
			boolean written = writeBytes(pathname, ps);
			// Prints true or false for the write; if getBytes fails, the exception message is
			// printed instead.
			System.out.println(written);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public static String readString(String pathname, String charCode){
		byte[] ps = readBytes(pathname);
		
		String str = null;
		try {
			// When readBytes returned null this throws, and the catch leaves str null.
			str = new String(ps, charCode);
		} catch (Exception e) {
		}
		return str;
	}

}
