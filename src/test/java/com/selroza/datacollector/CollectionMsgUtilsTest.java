/*
 * Tests CollectionMsgUtils' outgoing envelope, its check of server replies and its time window,
 * using Bouncy Castle to parse the CMS output. generateCryptoMsg returns a five-byte ASCII prefix
 * followed by an encoded CMS EnvelopedData. verifyServerData takes a 344-character Base64
 * signature followed by the signed content, and returns an empty string on any failure.
 * isOvertime20min compares a yyyyMMddHHmmssSSS stamp with the current time.
 */
package com.selroza.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jd.jr.risk.util._bx_SharedPreference_Util;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CollectionMsgUtilsTest {

    private Application app;
    private CollectionMsgUtils utils;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        utils = new CollectionMsgUtils(app);
    }

    @Test
    public void generateCryptoMsgEnvelopesTheMessageForTheEmbeddedCertificate() throws Exception {
        byte[] msg = utils.generateCryptoMsg("20240101120000000", "{\"device_id\":\"d1\"}");
        assertEquals("00000", new String(msg, 0, 5, StandardCharsets.US_ASCII));
        // Dropping the five-byte prefix leaves the envelope's encoding. The constructor throws if
        // that encoding does not parse.
        CMSEnvelopedData envelope = new CMSEnvelopedData(Arrays.copyOfRange(msg, 5, msg.length));
        // The content is encrypted with AES-128 in CBC mode.
        assertEquals(CMSAlgorithm.AES128_CBC.getId(), envelope.getEncryptionAlgOID());
        // The first recipient names its certificate by issuer and serial number, which is why the
        // cast to KeyTransRecipientId works.
        KeyTransRecipientId recipient = (KeyTransRecipientId)
                envelope.getRecipientInfos().getRecipients().iterator().next().getRID();
        // the serial number of the certificate embedded in CollectionMsgUtils
        assertEquals(new BigInteger("6FD3C43531A28813D68CBF11E3798E7BCB621B5B", 16),
                recipient.getSerialNumber());
    }

    @Test
    public void verifyServerDataRejectsShortAndBadlySignedReplies() throws Exception {
        assertEquals("", utils.verifyServerData(null));
        // Content with no signature in front is too short and gives an empty string.
        assertEquals("", utils.verifyServerData("20240101120000000" + "0111"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key makes a 256-byte signature. Base64 of 256 bytes is 4 * ceil(256 / 3) =
        // 344 characters, the length asserted below.
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        // A current stamp keeps the reply inside the time window, so only the signature can make
        // it fail.
        String content = utils.getCurrentTime() + "0111";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(other.getPrivate());
        signer.update(content.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        assertEquals(344, signature.length());

        // The reply is well formed but signed by a key that is not the embedded certificate's, so
        // it is rejected.
        assertEquals("", utils.verifyServerData(signature + content));
        // A rejected reply leaves func_list unset.
        assertNull(_bx_SharedPreference_Util.getStringFromSharedPreference(app, "func_list", null));
    }

    @Test
    public void isOvertime20minComparesWithTheCurrentTime() {
        assertFalse(utils.isOvertime20min(utils.getCurrentTime()));
        assertTrue(utils.isOvertime20min("20000101000000000"));
        // minutes and hours are counted as time, not as digits of one number
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        long now = System.currentTimeMillis();
        // 8 minutes ago is inside the window and 21 minutes ago is outside, at any time of day.
        assertFalse(utils.isOvertime20min(format.format(new Date(now - 8 * 60 * 1000))));
        assertTrue(utils.isOvertime20min(format.format(new Date(now - 21 * 60 * 1000))));
        // A null stamp is not counted as overtime.
        assertFalse(utils.isOvertime20min(null));
    }
}
