package com.talrinor.platform;

import android.content.Context;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Stand-in for the outside crypto library (its own code is not here), written from the library's
 * calls: JCA and BouncyCastle do the work. Every result is a 5-character code, "00000" for
 * success, followed by the data.
 */
public class CryptoUtils {

    public static final String OK = "00000";
    static final String ERR_PARAM = "20001";
    static final String ERR_DIGEST = "20002";
    static final String ERR_CERT = "20003";
    static final String ERR_VERIFY = "20004";
    static final String ERR_ENVELOPE = "20005";
    static final String ERR_FILE = "20006";

    private static final Provider BC = new BouncyCastleProvider();
    private static CryptoUtils instance;

    public static synchronized CryptoUtils newInstance(Context context) {
        if (instance == null) {
            instance = new CryptoUtils();
        }
        return instance;
    }

    /** Verifies the Base64 PKCS#1 signature sign of data with the key of the Base64 certificate. */
    public byte[] verifyP1SignMsg(byte[] cert, int nid, byte[] data, byte[] sign) {
        String digest = digestName(nid);
        if (cert == null || data == null || sign == null) {
            return code(ERR_PARAM);
        }
        if (digest == null) {
            return code(ERR_DIGEST);
        }
        X509Certificate x509 = parseCertificate(new String(cert, StandardCharsets.US_ASCII));
        if (x509 == null) {
            return code(ERR_CERT);
        }
        try {
            Signature verifier = Signature.getInstance(digest.replace("-", "") + "withRSA");
            verifier.initVerify(x509.getPublicKey());
            verifier.update(data);
            if (verifier.verify(Base64.getMimeDecoder().decode(sign))) {
                return code(OK);
            }
        } catch (Exception e) {
            // a signature that is no Base64 or of the wrong size fails like a wrong one
        }
        return code(ERR_VERIFY);
    }

    /** PKCS#7 (CMS) enveloped data of data for the Base64 certificate's key, DER encoded. */
    public byte[] p7Envelope(String cert, byte[] data) {
        if (cert == null || data == null) {
            return code(ERR_PARAM);
        }
        X509Certificate x509 = parseCertificate(cert);
        if (x509 == null) {
            return code(ERR_CERT);
        }
        try {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509).setProvider(BC));
            byte[] envelope = generator.generate(new CMSProcessableByteArray(data),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build())
                    .getEncoded();
            return concat(OK, envelope);
        } catch (Exception e) {
            return code(ERR_ENVELOPE);
        }
    }

    /** Digest (nid 672 SHA-256, 64 SHA-1) of the file's bytes. */
    public byte[] getPDFHash(String fileName, int nid) {
        String digest = digestName(nid);
        if (fileName == null) {
            return code(ERR_PARAM);
        }
        if (digest == null) {
            return code(ERR_DIGEST);
        }
        try (InputStream in = new FileInputStream(fileName)) {
            MessageDigest md = MessageDigest.getInstance(digest);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
            return concat(OK, md.digest());
        } catch (Exception e) {
            return code(ERR_FILE);
        }
    }

    static String digestName(int nid) {
        return nid == 672 ? "SHA-256" : nid == 64 ? "SHA-1" : null;
    }

    static X509Certificate parseCertificate(String base64) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] code(String code) {
        return code.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(String code, byte[] data) {
        byte[] out = new byte[5 + data.length];
        System.arraycopy(code(code), 0, out, 0, 5);
        System.arraycopy(data, 0, out, 5, data.length);
        return out;
    }

    // ---- HTTP DNS cache ----
}
