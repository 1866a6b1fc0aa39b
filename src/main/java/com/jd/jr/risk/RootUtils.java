/*
 * Detects root by looking for an su binary in common system directories, caching the result in
 * ISROOT.
 */
package com.jd.jr.risk;

import java.io.File;

public class RootUtils {

	private static final String ROOTCMD = "su";
	private static final int UNKNOWN = -1;
	private static final int ROOT_FALSE = 0;
	private static final int ROOT_TRUE = 1;
	private static final String[] SYS_ENV_BASE_PATH = { "/system/bin/",
			"/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
	/**
	 * Only a negative result short-circuits later calls. A positive result is rechecked on every
	 * call, and a thrown error leaves the value unchanged, so the next call scans again.
	 */
	private static int ISROOT = UNKNOWN;

	public static boolean isRoot() {
		if (ISROOT == ROOT_FALSE) {
			return false;
		}
		try {			
			for (int i = 0; i < SYS_ENV_BASE_PATH.length; i++) {
				File f = new File(SYS_ENV_BASE_PATH[i] + ROOTCMD);
				if (f.exists()) {
					ISROOT = ROOT_TRUE;
					return true;
				}
			}
			ISROOT = ROOT_FALSE;
		} catch (Throwable e) {
		}
		return false;
	}
	
	public static void main(String[] args) {
		System.out.println(isRoot());
	}
}
