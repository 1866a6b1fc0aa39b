/*
 * Thin wrappers over android.util.Base64 with NO_WRAP, so encoded strings contain no line breaks;
 * LorasRsaUtil uses them for keys and cipher text.
 */
package com.selroza.risk.assist.info.info_get.common;

import android.util.Base64;

public class LorasBaseUtil {
	
	public static String encryptBASE64(byte[] bytess){ 
		return new String(Base64.encode(bytess, Base64.NO_WRAP)); 
	} 
	
	public static byte[] decryptBASE64(String keyy){ 
		return Base64.decode(keyy, Base64.NO_WRAP); 
	} 
	
}
