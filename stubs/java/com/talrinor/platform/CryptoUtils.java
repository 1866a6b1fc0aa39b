package com.talrinor.platform;

import android.content.Context;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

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
    // One line per host in the cache file: key, domain, hit count, time saved (ms) and
    // "ip1&ttl1&ip2&ttl2..." (TTLs in seconds, the fastest IP first), split by tabs. The first
    // line is the DNS server list.

    static final String LIB_VERSION = "1.0.0";
    static final String ERR_DNS_NOT_CACHED = "25001";
    static final String ERR_DNS_FILE = "25002";
    static final String ERR_DNS_EXPIRED = "25006";
    static final String ERR_DNS_SERVER_EXPIRED = "25007";

    private File dnsFile;
    private final Map<String, String[]> dnsCache = new LinkedHashMap<String, String[]>();

    public String GetLibVersion() {
        return LIB_VERSION;
    }

    /** Opens the cache file at path, reading what it holds; the file is written on the first store. */
    public synchronized byte[] initHttpDNS(String path) {
        dnsFile = new File(path);
        dnsCache.clear();
        if (dnsFile.exists()) {
            try {
                for (String line : Files.readAllLines(dnsFile.toPath(), StandardCharsets.UTF_8)) {
                    String[] entry = line.split("\t");
                    if (entry.length == 5) {
                        dnsCache.put(entry[0], entry);
                    }
                }
            } catch (IOException e) {
                return code(ERR_DNS_FILE);
            }
        }
        return code(OK);
    }

    /** Stores a host's IPs ("ip1&ttl1&ip2&ttl2...", best first) under key, from now on. */
    public synchronized byte[] cacheIPByHost(String key, String domain, String ipTtls, int hitCount) {
        dnsCache.put(key, new String[] {key, domain, String.valueOf(hitCount),
                String.valueOf(System.currentTimeMillis()), ipTtls});
        return save();
    }

    /**
     * The record "useIp&ip1&ttl1...%domain%hitCount%" + 8-digit seconds left + version of a fresh
     * entry; for an expired one 25006 (25007 while the DNS server list is expired too) and its hit
     * count; 25001 for an unknown key. The client's address and place do not change the answer.
     */
    public synchronized byte[] getCachedIPByHost(String key, String localIp, int latitude, int longitude) {
        String[] entry = dnsCache.get(key);
        if (entry == null) {
            return code(ERR_DNS_NOT_CACHED);
        }
        long left = millisLeft(entry);
        if (left <= 0) {
            String[] server = dnsCache.values().iterator().next();
            return concat(server != entry && millisLeft(server) <= 0 ? ERR_DNS_SERVER_EXPIRED
                    : ERR_DNS_EXPIRED, code(entry[2]));
        }
        String useIp = entry[4].split("&")[0];
        return concat(OK, code(useIp + "&" + entry[4] + "%" + entry[1] + "%" + entry[2] + "%"
                + String.format("%08d", (left + 999) / 1000) + LIB_VERSION));
    }

    /** Adds hit (1 for a hit, 0 for a miss) to the key's hit count. */
    public synchronized byte[] cachehitUpdate(String key, int hit) {
        String[] entry = dnsCache.get(key);
        if (entry == null) {
            return code(ERR_DNS_NOT_CACHED);
        }
        entry[2] = String.valueOf(Integer.parseInt(entry[2]) + hit);
        return save();
    }

    /** The index-th IP of the DNS server list, or null. */
    public synchronized String getDnsServerIp(int index) {
        if (dnsCache.isEmpty()) {
            return null;
        }
        String[] ipTtls = dnsCache.values().iterator().next()[4].split("&");
        return 2 * index < ipTtls.length ? ipTtls[2 * index] : null;
    }

    /** Milliseconds until the entry's first IP expires. */
    private static long millisLeft(String[] entry) {
        long ttl = Long.parseLong(entry[4].split("&")[1]);
        return Long.parseLong(entry[3]) + ttl * 1000 - System.currentTimeMillis();
    }

    private byte[] save() {
        StringBuilder lines = new StringBuilder();
        for (String[] entry : dnsCache.values()) {
            lines.append(String.join("\t", entry)).append('\n');
        }
        try {
            Files.write(dnsFile.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
            return code(OK);
        } catch (Exception e) {
            return code(ERR_DNS_FILE);
        }
    }
}
