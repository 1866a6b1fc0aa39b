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

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    // ---- mobile certificate ----

    static final String ERR_NO_CERT = "20101";
    static final String ERR_REQUEST = "20102";
    static final String ERR_SIGN = "20103";

    /**
     * The users' keys with their certificates, and the keys whose request awaits its certificate,
     * under user and md5 (the callers pass the MD5 of the user). Kept in memory; the stand-in takes
     * no pin for them (the callers pass null).
     */
    private final Map<String, KeyStore.PrivateKeyEntry> userKeys = new ConcurrentHashMap<>();
    private final Map<String, KeyPair> pendingKeys = new ConcurrentHashMap<>();

    /** The user's certificate, Base64 DER. */
    public byte[] getCertificate(String user, String md5, String pin) {
        if (user == null || md5 == null) {
            return code(ERR_PARAM);
        }
        KeyStore.PrivateKeyEntry entry = userKeys.get(user + ":" + md5);
        if (entry == null) {
            return code(ERR_NO_CERT);
        }
        try {
            return concat(OK, Base64.getEncoder().encode(entry.getCertificate().getEncoded()));
        } catch (Exception e) {
            return code(ERR_CERT);
        }
    }

    /** A new RSA key pair for the user, and its PKCS#10 request (subject CN=user), Base64 DER. */
    public byte[] generateP10(String user, String md5, String pin) {
        if (user == null || md5 == null) {
            return code(ERR_PARAM);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] request = new JcaPKCS10CertificationRequestBuilder(
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, user).build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
                    .getEncoded();
            pendingKeys.put(user + ":" + md5, keyPair);
            return concat(OK, Base64.getEncoder().encode(request));
        } catch (Exception e) {
            return code(ERR_REQUEST);
        }
    }

    /** Stores the Base64 certificate issued for the user's pending request, with its key. */
    public byte[] importCertificate(String user, String md5, String pin, String cert) {
        if (user == null || md5 == null || cert == null) {
            return code(ERR_PARAM);
        }
        KeyPair keyPair = pendingKeys.get(user + ":" + md5);
        X509Certificate x509 = parseCertificate(cert);
        if (keyPair == null || x509 == null || !x509.getPublicKey().equals(keyPair.getPublic())) {
            return code(ERR_CERT);
        }
        userKeys.put(user + ":" + md5, new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] { x509 }));
        pendingKeys.remove(user + ":" + md5);
        return code(OK);
    }

    /** PKCS#1 v1.5 signature with the user's key over the given digest (nid 672 SHA-256, 64 SHA-1). */
    public byte[] getPDFP1Sign(byte[] hash, int nid, String user, String md5, String pin) {
        String digest = digestName(nid);
        if (hash == null || user == null || md5 == null) {
            return code(ERR_PARAM);
        }
        if (digest == null) {
            return code(ERR_DIGEST);
        }
        KeyStore.PrivateKeyEntry entry = userKeys.get(user + ":" + md5);
        if (entry == null) {
            return code(ERR_NO_CERT);
        }
        try {
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(entry.getPrivateKey());
            signer.update(new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(digest), hash).getEncoded());
            return concat(OK, signer.sign());
        } catch (Exception e) {
            return code(ERR_SIGN);
        }
    }
}
