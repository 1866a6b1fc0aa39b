/*
 * Checks the LorasAesUtil, LorasRsaUtil and LorasFileUtil helpers. This covers AES strings in ECB
 * and CBC modes, the chunked form for long strings, RSA encrypt, sign and verify with freshly
 * generated key pairs, and the file helpers on a temporary directory. These helpers report failure
 * as null or false rather than by throwing, and the tests assert exactly that. The last test
 * grants two storage permissions to an activity's application before the permission check runs.
 */
package com.selroza.risk.assist.info.info_get.common;

import static com.selroza.risk.assist.info.info_get.common.LorasAesUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorasCryptoFileTest {

    /**
     * Sixteen ASCII characters make 16 bytes, a valid AES-128 key length.
     */
    private static final String KEY = "k3y-0f-16-bytes!";

    @Test
    public void aesEcbAndCbcRoundTripAndFailWithNull() {
        String plain = "{\"imei\":\"867530900000001\",\"lat\":39.9}";
        String ecb = encrypt(plain, KEY, AES_ECB_PKCS5Padding);
        String cbc = encrypt(plain, KEY, AES_CBC_PKCS5Padding);
        // The same plaintext and key give different ciphertexts in the two modes.
        assertNotEquals(ecb, cbc);
        assertEquals(plain, decrypt(ecb, KEY, AES_ECB_PKCS5Padding));
        assertEquals(plain, decrypt(cbc, KEY, AES_CBC_PKCS5Padding));
        // A wrong key yields null rather than wrong text or an exception.
        assertNull(decrypt(ecb, "another-16-bytes", AES_ECB_PKCS5Padding));
        assertNull(encrypt(plain, "short", AES_ECB_PKCS5Padding));      // not an AES key length
        assertNull(encrypt(plain, KEY, "AES/GCM/NoPadding"));            // unknown mode
    }

    @Test
    public void longStringsGoIn1024CharChunksAndComeBackWhole() {
        StringBuilder sb = new StringBuilder();
        // Appends "0,1,2,..." until there are at least 2500 characters, then cuts the text to
        // exactly 2500.
        for (int i = 0; sb.length() < 2500; i++) sb.append(i).append(',');
        String plain = sb.substring(0, 2500);
        String sealed = encrypt4lstr(plain, KEY, AES_CBC_PKCS5Padding);
        // Each chunk is preceded by "$", so splitting leaves an empty first piece.
        String[] chunks = sealed.split("\\$");
        assertEquals("", chunks[0]);
        assertEquals(4, chunks.length);
        // Each chunk ends with "@n@" giving its plaintext length: 2500 = 1024 + 1024 + 452.
        assertTrue(chunks[1].endsWith("@1024@") && chunks[2].endsWith("@1024@") && chunks[3].endsWith("@452@"));
        assertEquals(plain, decrypt4lstr(sealed, KEY, AES_CBC_PKCS5Padding));
        String even = plain.substring(0, 2048);                        // an exact multiple of 1024
        // 2048 characters fill exactly two chunks, which leaves no short tail chunk.
        assertEquals(even, decrypt4lstr(encrypt4lstr(even, KEY, AES_ECB_PKCS5Padding), KEY, AES_ECB_PKCS5Padding));
    }

    @Test
    public void aesMainReportsBothModesRoundTrip() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints its results, so stdout is captured into a buffer, and finally restores it
        // even if main throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            LorasAesUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        // Both modes must print a true comparison for their round trip.
        assertTrue(printed, printed.contains("ECB:是否相同:true") && printed.contains("CBC:是否相同:true"));
    }

    @Test
    public void rsaEncryptDecryptSignVerify() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        String pri = Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded());
        // A key pair from the same generator supplies a mismatched public key for verify.
        String otherPub = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());

        assertEquals("session-key-0042", LorasRsaUtil.decrypt(LorasRsaUtil.encrypt("session-key-0042", pub), pri));
        String sig = LorasRsaUtil.sign("nonce=7f3a", pri);
        assertEquals(sig, LorasRsaUtil.sign("nonce=7f3a", pri));    // deterministic private-key padding
        // verify recovers the signed text with the public key, so it returns the message rather
        // than a boolean.
        assertEquals("nonce=7f3a", LorasRsaUtil.verify(sig, pub));
        // A different public key yields null.
        assertNull(LorasRsaUtil.verify(sig, otherPub));
        assertNull(LorasRsaUtil.encrypt("x", pri));                   // a private key is no X.509 key
        assertNull(LorasRsaUtil.sign("x", "bm90IGEga2V5"));
    }

    @Test
    public void fileHelpersCreateWriteReadAndDelete() throws Exception {
        File root = Files.createTempDirectory("loras").toFile();
        String dir = root + "/a/b";
        assertTrue(LorasFileUtil.createDirIfNotExist(dir));
        // The second call shows that an existing directory also returns true; the nested parents
        // a/b were created by the first.
        assertTrue(LorasFileUtil.createDirIfNotExist(dir));
        String path = dir + "/profile.txt";
        assertTrue(LorasFileUtil.createFileIfNotExist(path));
        LorasFileUtil.writeString(path, "设备 device", "UTF-8");
        assertEquals("设备 device", LorasFileUtil.readString(path, "UTF-8"));
        assertArrayEquals("设备 device".getBytes("UTF-8"), LorasFileUtil.readBytes(path));
        assertTrue(LorasFileUtil.deleteFileIfExist(path));
        assertFalse(new File(path).exists());
        // Reading a deleted file gives null for both bytes and string.
        assertNull(LorasFileUtil.readBytes(path));
        assertNull(LorasFileUtil.readString(path, "UTF-8"));
        // The parent directory "missing" is not created, so writeBytes returns false.
        assertFalse(LorasFileUtil.writeBytes(root + "/missing/x.bin", new byte[]{1}));
    }

    @Test
    public void storagePermissionCheckPassesOnceBothAreGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Both permissions are granted before the check is asked to pass.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.MOUNT_UNMOUNT_FILESYSTEMS");
        assertTrue(LorasFileUtil.checkFilePermission(activity));
    }
}
