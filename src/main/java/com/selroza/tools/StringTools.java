/*
 * Two static helpers that answer with a plain value instead of throwing: one checks a path against
 * the disk, the other turns text into a lower-case hex MD5 and gives null on bad input or failure.
 */
package com.selroza.tools;

import java.io.File;
import java.security.MessageDigest;

public class StringTools {

    /**
     * A full path is valid when it names a file (not a folder) whose parent folder exists.
     */
    public static boolean isFileFullPathValid(String fullPath) {
        // These paths are rejected before the disk is read. An empty path would otherwise resolve
        // to the working directory.
        if (fullPath == null || fullPath.length() == 0 || fullPath.endsWith(File.separator)) {
            return false;
        }
        // getAbsoluteFile lets a bare name such as "a.txt" resolve against the working directory,
        // so it has a parent to check. A root path has no parent and gives false.
        File parent = new File(fullPath).getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s; null when s is null.
     */
    public static String getMD5(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so %02x writes two digits. For
                // example, -1 becomes "ff", and 16 digest bytes make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A failure to get MD5 or the UTF-8 bytes also gives null, so callers cannot tell it
            // apart from null input.
            return null;
        }
    }
}
