/*
 * Encrypts text with AES into Base64 strings, in ECB or CBC mode, and adds a chunked format for
 * long text. encrypt and decrypt choose the mode by an exact string match against the two mode
 * constants. The flag variants add and strip a length tag, and encrypt4lstr and decrypt4lstr join
 * and split 1024-character pieces with "$". Every failure is caught and shows up as null. The key
 * string's bytes are used directly as the AES key, so the key must encode to 16, 24 or 32 bytes.
 */
package com.selroza.risk.assist.info.info_get.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LorasAesUtil {

	/**
	 * The three-argument encrypt uses this IV, and decrypt always uses it in CBC mode; its 16
	 * characters give the 16-byte block AES needs.
	 */
	private static String defaultIvParameter = "0123456789abcdef";

	/**
	 * Callers must pass these exact constants, trailing space included, because encrypt and
	 * decrypt compare with equals; any other mode string makes them return null.
	 */
	public static final String AES_ECB_PKCS5Padding = "AES/ECB/PKCS5Padding ";// AES是加密方式 ECB是工作模式 PKCS5Padding是填充模式
	public static final String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding ";// AES是加密方式 CBC是工作模式 PKCS5Padding是填充模式

	private static final String KEY_ALGORITHM = "AES";// 加密方式
	/**
	 * 
	 * @param data
	 *            序列化的数据
	 * @param key
	 *            key
	 * @param AES_MODE
	 *            加密模式
	 * @param ivParameter
	 *            CBC模式使用的向量iv
	 * @return 序列化AES加密的base64串，失败时返回null
	 */
	public static String encrypt(String data, String key, String AES_MODE, String ivParameter) {
		// Stays null when the mode matches neither constant or when any step throws, for example
		// when init rejects a 10-byte key.
		String result = null;
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), KEY_ALGORITHM);// 转换为AES专用密钥
			if(AES_MODE.equals(AES_ECB_PKCS5Padding)){
				Cipher cipher = Cipher.getInstance(AES_ECB_PKCS5Padding);// 创建密码器
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);   
				byte[] encryption = cipher.doFinal(data.getBytes("utf-8"));// 加密
				result = new String(Base64.encode(encryption, Base64.NO_WRAP));// 返回加密后的base64串
			}else if (AES_MODE.equals(AES_CBC_PKCS5Padding)) {
				IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());//使用CBC模式，需要一个向量iv
				Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5Padding);// 创建密码器
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);   
				
			    // 加密
				byte [] encryption = cipher.doFinal(data.getBytes("utf-8"));
				result = new String(Base64.encode(encryption, Base64.NO_WRAP));// 返回加密后的base64串
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public static String encrypt(String data, String key, String AES_MODE){
		return encrypt(data, key, AES_MODE, defaultIvParameter);
	}
	
	public static String encrypt_with_flag(String data, String key, String AES_MODE){
		String tmp = encrypt(data, key, AES_MODE);
		// The result has the form "<base64>@<plain length>@". The length counts plaintext
		// characters, and decrypt_with_flag ignores it.
		return tmp + "@" + data.length() + "@" ;
	}
	public static String decrypt_with_flag(String data, String key, String AES_MODE){
		// Base64 output never contains "@", so parts[0] is the whole cipher text.
		String[] parts = data.split("@");
		return decrypt(parts[0] , key, AES_MODE);
	}
	
	/**
	 * 
	 * @param secret
	 *            加密数据
	 * @param key
	 *            解密key
	 * @param AES_MODE
	 *            加密模式
	 * @return 返回解密后的数据，失败时返回null
	 */
	public static String decrypt(String secret, String key, String AES_MODE) {
		String result = null;
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(),
					KEY_ALGORITHM);// 恢复密钥
			if (AES_MODE.equals(AES_ECB_PKCS5Padding)) {
				// Cipher完成加密或解密工作类
				Cipher cipher = Cipher.getInstance(AES_ECB_PKCS5Padding);// 创建密码器
				// 对Cipher进行解密模式的初始化
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
				byte[] decryption = cipher.doFinal(Base64.decode(secret, Base64.NO_WRAP));// 将加密并编码后的内容解码成字节数组
				// The plaintext bytes are turned back into a String with the platform default
				// charset, although encrypt used UTF-8; NUL characters are then removed.
				result = new String(decryption).replace("\0", "");
			} else if (AES_MODE.equals(AES_CBC_PKCS5Padding)) {
				// The IV here is always defaultIvParameter, so CBC text only decrypts if it was
				// produced with that IV, as the three-argument encrypt does.
				IvParameterSpec iv = new IvParameterSpec(defaultIvParameter.getBytes());// 使用CBC模式，需要一个向量iv
				Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5Padding);// 创建密码器
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);   

				byte[] decryption = cipher.doFinal(Base64.decode(secret, Base64.NO_WRAP));// 将加密并编码后的内容解码成字节数组
				result = new String(decryption).replace("\0", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String decrypt4lstr(String data, String key, String AES_MODE){
		// The leading "$" written by encrypt4lstr gives an empty first element, which the length
		// check below skips.
		String [] data_tmp = data.split("\\$");
		StringBuilder json = new StringBuilder();
		for(int j = 0 ; j < data_tmp.length ; j++){
           		if(data_tmp[j] != null && data_tmp[j].length() != 0){
		       json.append(decrypt_with_flag(data_tmp[j], key, AES_MODE));
       			}
		}
		return json.toString();
	}
	public static String encrypt4lstr(String data, String key, String AES_MODE){
		
		int per_tmp_size = 1024;
		int len= data.length();
		// Example: 2500 characters give len_tmp 2 and three pieces, [0,1024), [1024,2048) and
		// [2048,2500). Exactly 2048 characters also give three pieces, and the last one is empty;
		// it still encrypts to one padded block.
		int len_tmp = len/per_tmp_size;
		String encrypt_data = "";
		for(int j=0 ; j < len_tmp + 1 ; j++){
			int range_len = j*per_tmp_size +per_tmp_size;
			if(range_len>len)
				range_len=len;
			// Each piece becomes "$<base64>@<length>@", so the whole output starts with "$".
			encrypt_data =encrypt_data + "$" + encrypt_with_flag(data.substring((j*per_tmp_size), range_len), key, AES_MODE);
		}
		return encrypt_data;
	}
	
	/**
	 * Sends one sample string through ECB and CBC and prints whether each decrypts back to the
	 * original.
	 */
	public static void main(String[] args) throws Exception {
		String content = "adsdsdsadsadadsafdggggggggggggggggggggggggggggaaaaaasfdfdfdgdgdgdfdf";
		String password = "1234567890123456";
		// 加密
		String encrypt = encrypt(content, password, AES_ECB_PKCS5Padding);
		System.out.println("ECB:加密后数据: string:" + encrypt);
		// 根据密钥对进行解密
		String decrypt = decrypt(encrypt, password, AES_ECB_PKCS5Padding);
		System.out.println("ECB:解密后数据: string:" + decrypt);
		System.out.println("ECB:是否相同:" + content.equals(decrypt));
		System.out.println();
		
		// 加密
		String cbcEncrypt = encrypt(content, password, AES_CBC_PKCS5Padding);
		System.out.println("CBC:加密后数据: string:" + cbcEncrypt);
		// 根据密钥对进行解密
		String cbcDecrypt = decrypt(cbcEncrypt, password, AES_CBC_PKCS5Padding);
		System.out.println("CBC:解密后数据: string:" + cbcDecrypt);
		System.out.println("CBC:是否相同:" + content.equals(cbcDecrypt));
	}

}
