/*
 * RSA helpers that work on Base64 strings. Keys arrive Base64-encoded, public keys in X.509 form
 * and private keys in PKCS#8, and all outputs are Base64 through LorasBaseUtil. encrypt and
 * decrypt encrypt with the public key and decrypt with the private key; sign and verify do the
 * reverse with the same cipher. verify returns the recovered text rather than a boolean, so the
 * caller must compare it. Each method returns null on any failure.
 */
package com.selroza.risk.assist.info.info_get.common;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class LorasRsaUtil {

	private static final String RSA_ALGORITHM = "RSA";

	/**
	 * PKCS#1 v1.5 padding limits one call to the key size minus 11 bytes, for example 245 bytes
	 * for a 2048-bit key; longer input throws and the method returns null.
	 */
	private static final String RSA_PADDING = "RSA/ECB/PKCS1Padding";
	
	private static final String DEFAULT_CHARCODE = "UTF-8";

	public static String encrypt(String plain, String pubkey) {
		String out = null;
		try {
			
			byte[] keyBytes = LorasBaseUtil.decryptBASE64(pubkey);
			
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
			RSAPublicKey publicKey = (RSAPublicKey) keyFactory
					.generatePublic(x509KeySpec);
			// 对数据加密
			Cipher cipher = Cipher.getInstance(RSA_PADDING);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			
			// The plaintext is encoded as UTF-8, while decrypt and verify decode with the platform
			// default charset.
			byte[] bytess = cipher.doFinal(plain.getBytes(DEFAULT_CHARCODE));
			
			out = LorasBaseUtil.encryptBASE64(bytess);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public static String decrypt(String encrypted, String prikey) {
		String out = null;
		try {
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(LorasBaseUtil.decryptBASE64(prikey));
			KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
			RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory
					.generatePrivate(pkcs8KeySpec);
			// 对数据解密
			Cipher cipher = Cipher.getInstance(RSA_PADDING);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] decode = cipher.doFinal(LorasBaseUtil.decryptBASE64(encrypted));
			out = new String(decode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;

	}

	public static String sign(String plain, String prikey) {
		String signature = null;
		try {
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(LorasBaseUtil.decryptBASE64(prikey));
			KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
			RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory
					.generatePrivate(pkcs8KeySpec);
			// 对数据加密
			Cipher cipher = Cipher.getInstance(RSA_PADDING);
			// Encrypts with the private key; verify reverses this with the matching public key.
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			byte[] bytess =cipher.doFinal(plain.getBytes(DEFAULT_CHARCODE));
			signature =LorasBaseUtil.encryptBASE64(bytess);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return signature;
	}

	public static String verify(String signed, String pubkey) {
		String out = null;
		try {
			
			byte[] keyBytes = LorasBaseUtil.decryptBASE64(pubkey);
			
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
			RSAPublicKey publicKey = (RSAPublicKey) keyFactory
					.generatePublic(x509KeySpec);
			// 对数据解密
			Cipher cipher = Cipher.getInstance(RSA_PADDING);
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] decode = cipher.doFinal(LorasBaseUtil.decryptBASE64(signed));
			// The caller compares this recovered text with the expected plain string; a wrong key
			// typically fails the padding check and gives null.
			out = new String(decode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

}
