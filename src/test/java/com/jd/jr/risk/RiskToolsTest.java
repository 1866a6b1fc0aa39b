/*
 * Robolectric tests for three static helpers in this package: RSAUtils with Base64-encoded keys,
 * HashUtil.FNVHash1, and RootUtils' check for an su binary. Each test builds its own inputs, so no
 * test depends on state left by another. The root test captures what main prints and restores
 * System.out afterwards.
 */
package com.jd.jr.risk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiskToolsTest {

    /**
     * Standard Base64 of the key's encoded form: X.509 for a public key and PKCS#8 for a private
     * key.
     */
    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    @Test
    public void rsaRoundTripsWithBase64KeysAndGivesNullOnABadKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte blocks. PKCS#1 v1.5 padding takes 11 bytes, which leaves
        // the 117-byte plaintext limit tested below.
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair(), other = g.generateKeyPair();
        String pub = b64(kp.getPublic().getEncoded()), pri = b64(kp.getPrivate().getEncoded());

        String sealed = RSAUtils.encrypt("order=42&amount=9.90", pub);
        assertEquals("order=42&amount=9.90", RSAUtils.decrypt(sealed, pri));
        assertNotEquals(sealed, RSAUtils.encrypt("order=42&amount=9.90", pub)); // PKCS#1 v1.5 pads randomly

        // Each failure case returns null instead of throwing: a private key from another pair,
        // malformed key bytes, a key of the wrong kind and oversized input.
        assertNull(RSAUtils.decrypt(sealed, b64(other.getPrivate().getEncoded())));
        assertNull(RSAUtils.encrypt("x", b64(new byte[32])));       // not an X.509 key
        assertNull(RSAUtils.decrypt(sealed, pub));                  // a public key is no PKCS#8 key
        // 118 'a' characters are 118 UTF-8 bytes, one more than fits one block. The null result
        // shows the input is not split over several blocks.
        assertNull(RSAUtils.encrypt(new String(new char[118]).replace('\0', 'a'), pub)); // > 117 bytes
    }

    @Test
    public void fnvHashIsZeroForNullAndStableOtherwise() {
        assertEquals(0, HashUtil.FNVHash1(null));
        int a = HashUtil.FNVHash1("device-a".getBytes());
        assertEquals(a, HashUtil.FNVHash1("device-a".getBytes()));
        assertNotEquals(a, HashUtil.FNVHash1("device-b".getBytes()));
        // An empty array gives a non-zero hash, so in these cases 0 comes only from null input.
        assertNotEquals(0, HashUtil.FNVHash1(new byte[0]));
    }

    @Test
    public void rootCheckAnswersFromTheSuPathsAndMainPrintsIt() {
        boolean su = false;
        // The expected answer is worked out independently from five su locations, so the assertion
        // holds on a host with or without su.
        for (String d : new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"}) {
            su |= new File(d + "su").exists();
        }
        assertEquals(su, RootUtils.isRoot());
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints is in buf before buf is read. The finally
        // block restores System.out even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            RootUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main must print only the boolean; trim removes the line ending.
        assertEquals(String.valueOf(su), buf.toString().trim());
    }
}
