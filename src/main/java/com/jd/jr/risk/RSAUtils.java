/*
 * RSA-encrypts and decrypts strings using PKCS#1 v1.5 padding, with keys and ciphertext handled as
 * text converted through LorasBaseUtil. encrypt builds a public key from X.509 bytes, and decrypt
 * builds a private key from PKCS#8 bytes. Both encode plaintext as UTF-8. If any step throws, both
 * print the stack trace and return null instead of raising the error.
 */
package com.jd.jr.risk;

import com.selroza.risk.assist.info.info_get.common.LorasBaseUtil;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static final String PRIVATEKEY = "YOUR_PRIVATE_KEY";
    private static final String PUBLICKEY = "oPr3hSEWgtOBwf15aHlQznZjFl2Lp9he6kDKSczIv08=";
    private static final String AESKey = "YOUR_AES_KEY";
    private static final String RSA_ALGORITHM = "RSA";
    private static final String RSA_PADDING = "RSA/ECB/PKCS1Padding";
    private static final String DEFAULT_CHARCODE = "UTF-8";
    public static String aa = "YOUR_RSA_PRIVATE_KEY";

    public static  String getDeviceID(){
    	return "123";
    }
    /**
     * RSA encrypt.
     *
     * @param data the context to encrypt.
     * @return encrypted context. Null if encryption fails.
     */
    public static String encrypt(String data, String publickeyString) {
        // Stays null unless every step succeeds, so callers must check for null.
        String encryptContext = null;
        try {
        	byte[] buffer = LorasBaseUtil.decryptBASE64(publickeyString);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            // The RSA KeyFactory rejects key bytes that are not RSA, so this cast only runs once
            // key parsing has succeeded.
            RSAPublicKey publickKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(RSA_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, publickKey);
            // With PKCS#1 padding, plaintext longer than the modulus size minus 11 bytes makes
            // doFinal throw, and the method returns null; for a 2048-bit key that limit is 245
            // UTF-8 bytes.
            byte[] encrytedBytes = cipher.doFinal(data.getBytes(DEFAULT_CHARCODE));
            encryptContext = LorasBaseUtil.encryptBASE64(encrytedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptContext;
    }

    /**
     * RSA decrypt.
     *
     * @param encryptContext the context to decrypt.
     * @return decrypted context. Null if decryption fails.
     */
    public static String decrypt(String encryptContext, String privatekeyString) {
        String data = null;
        try {
            // The private key string must hold PKCS#8 bytes, not the X.509 form that encrypt
            // expects.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(LorasBaseUtil.decryptBASE64(privatekeyString));
            RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance(RSA_ALGORITHM)
                    .generatePrivate(keySpec);
            Cipher cipher = Cipher.getInstance(RSA_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // A wrong key or corrupted ciphertext fails the padding check here, and the method
            // returns null.
            byte[] decryptedBytes = cipher.doFinal(LorasBaseUtil.decryptBASE64(encryptContext));
            data = new String(decryptedBytes, DEFAULT_CHARCODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
