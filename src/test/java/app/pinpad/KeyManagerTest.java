package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.emv.TerminalSettings;

import callbacks.PinCallback;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

    static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
    static final String PIN_KEY = "1111111111111111AAAAAAAAAAAAAAAA";
    static final String MAC_KEY = "22222222222222223333333333333333";
    static final String TD_KEY = "44444444444444445555555555555555";

    private KeyManager pinpad;

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    /** Triple DES (double length key) of whole blocks, as a bank's host computes it. */
    static String des3(String key, String data, boolean encrypt) throws Exception {
        byte[] k = hex(key);
        byte[] k24 = new byte[24];
        System.arraycopy(k, 0, k24, 0, 16);
        System.arraycopy(k, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return hex(c.doFinal(hex(data)));
    }

    static String kcv(String key) throws Exception {
        return des3(key, "0000000000000000", true).substring(0, 8);
    }

    /** The work key as the host sends it: encrypted under the master key. */
    static String underTmk(String key) throws Exception {
        return des3(TMK, key, true);
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Terminal.start(context);
        pinpad = ServiceManager.getInstence().getPinpad();
        assertTrue(pinpad.format());
        assertTrue(pinpad.loadMainKey(TMK));
    }

    @Test
    public void workKeysLoadUnderTheMasterKeyAndEncryptData() throws Exception {
        assertTrue(pinpad.loadPinKey(underTmk(PIN_KEY), kcv(PIN_KEY)));
        assertTrue(pinpad.loadTDKey(underTmk(TD_KEY), kcv(TD_KEY)));
        assertTrue(pinpad.loadMacKey(underTmk(MAC_KEY), kcv(MAC_KEY)));

        String data = "0123456789ABCDEF0011223344556677";
        assertEquals(des3(TD_KEY, data, true), pinpad.encryptData(2, data));
        assertEquals(des3(PIN_KEY, data, true), pinpad.encryptData(1, data));
    }

    @Test
    public void aWorkKeyWithAWrongCheckValueIsRefused() throws Exception {
        assertFalse(pinpad.loadMacKey(underTmk(MAC_KEY), "00000000"));
        assertFalse(pinpad.loadPinKey(underTmk(PIN_KEY), kcv(TD_KEY)));
    }

    @Test
    public void macIsTheCbcMacUnderTheMacKey() throws Exception {
        assertTrue(pinpad.loadMacKey(underTmk(MAC_KEY), kcv(MAC_KEY)));
        String data = "0200302004C030C098110000000000000001000012";

        String block1 = des3(MAC_KEY, "0200302004C030C0", true);
        String block2 = des3(MAC_KEY, hex(xor(hex(block1), hex("9811000000000000"))), true);
        String block3 = des3(MAC_KEY, hex(xor(hex(block2), hex("0001000012000000"))), true);
        assertEquals(block3, pinpad.calcMAC(data, 0));
    }

    @Test
    public void macModeOutsideZeroToThreeIsRejected() {
        try {
            pinpad.calcMAC("00", 4);
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals("MAC encryption mode error", e.getMessage());
        }
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static class RecordingPinCallback implements PinCallback {
        final List<String> events = new ArrayList<>();

        public void onStarted() { events.add("started"); }
        public void onProgress(int progress, int len) { events.add("key"); }
        public void onStatus(int status) { events.add("status " + status); }
        public void onBytes(byte[] data) { events.add("keyboard " + new String(data)); }
        public void onChunk(byte[] data, boolean last) { events.add("pin " + new String(data)); }
    }

    @Test
    public void onlinePinGivesTheIsoPinBlockUnderThePinKey() throws Exception {
        assertTrue(pinpad.loadPinKey(underTmk(PIN_KEY), kcv(PIN_KEY)));
        RecordingPinCallback cb = new RecordingPinCallback();
        pinpad.setOnPinInputListener(cb);

        pinpad.inputOnlinePin("6222021234567890123", new byte[]{4, 6}, 1);
        PosSecurityManager.getDefault().typePin("1234");

        String pinField = "041234FFFFFFFFFF";
        String panField = "0000" + "123456789012";
        String block = des3(PIN_KEY, hex(xor(hex(pinField), hex(panField))), true);
        assertEquals("keyboard 123456789C0E", cb.events.get(0));
        assertEquals(4, cb.events.stream().filter("key"::equals).count());
        assertEquals("pin " + block, cb.events.get(cb.events.size() - 1));
        assertEquals(0, PosEmvCoreManager.getDefault().onlinePinResult);
    }

    @Test
    public void offlinePinReportsEachKeyTyped() throws Exception {
        RecordingPinCallback cb = new RecordingPinCallback();
        pinpad.setOnPinInputListener(cb);

        pinpad.inputOfflinePin(new byte[]{4, 12}, 30);
        PosSecurityManager.getDefault().typePin("9876");

        assertEquals(4, cb.events.stream().filter("key"::equals).count());
    }

    @Test
    public void aSecondOfflinePinShowsTheKeyboardAgain() throws Exception {
        RecordingPinCallback cb = new RecordingPinCallback();
        pinpad.setOnPinInputListener(cb);

        pinpad.inputOfflinePin(new byte[]{4, 12}, 30);
        PosSecurityManager.getDefault().typePin("9876");
        pinpad.inputOfflinePin(new byte[]{4, 12}, 30);
        PosSecurityManager.getDefault().typePin("1234");

        assertEquals(2, cb.events.stream().filter(e -> e.startsWith("keyboard")).count());
    }

    @Test
    public void areaKeysAreKeptInTheKeyFilesAndServeTheirOwnerOnly() throws Exception {
        assertTrue(pinpad.loadMainKeyByArea(3, 7, TMK));
        assertTrue(pinpad.loadPinKeyByArea(3, 7, underTmk(PIN_KEY), kcv(PIN_KEY)));
        assertTrue(pinpad.loadMacKeyByArea(3, 7, underTmk(MAC_KEY), kcv(MAC_KEY)));

        String data = "00112233445566778899AABBCCDDEEFF";
        assertEquals(des3(PIN_KEY, data, true), pinpad.encryptDataByArea(3, 7, 1, data));
        String block1 = des3(MAC_KEY, "0011223344556677", true);
        String mac = des3(MAC_KEY, hex(xor(hex(block1), hex("8899AABBCCDDEEFF"))), true);
        assertEquals(mac, pinpad.calcMACByArea(3, 7, data, 0));

        pinpad.addKeyOwner(3, 7, 4, "com.example.other");
        pinpad.deleteKeyOwner(3, 7, 4, RuntimeEnvironment.getApplication().getPackageName());
        try {
            pinpad.calcMACByArea(3, 7, data, 0);
            throw new AssertionError("a key served an app that does not own it");
        } catch (Exception e) {
            assertEquals("User is illegal, please add owner list", e.getMessage());
        }
    }

    @Test
    public void areaKeysLoadOnTheSdkBuildTheyRequire() throws Exception {
        ServiceManager.getInstence().sdkVersion = "2.0.17_20161222";
        assertTrue(pinpad.loadMainKeyByArea(3, 7, TMK));
        assertTrue(pinpad.loadPinKeyByArea(3, 7, underTmk(PIN_KEY), kcv(PIN_KEY)));
    }

    @Test
    public void anOwnerWhosePackageStartsWithMIsKnownAsTheOwner() {
        TerminalSettings.getInstance().cryptoHelper.packageName = "Market.pos";
        assertTrue(pinpad.addKeyOwner(3, 7, 4, "Market.pos"));
        assertTrue(pinpad.OwnerPermission(3, 7, 4));
    }

    static String sm4(String key, String data) {
        org.bouncycastle.crypto.engines.SM4Engine engine = new org.bouncycastle.crypto.engines.SM4Engine();
        engine.init(true, new org.bouncycastle.crypto.params.KeyParameter(hex(key)));
        byte[] in = hex(data);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i += 16) {
            engine.processBlock(in, i, out, i);
        }
        return hex(out);
    }

    @Test
    public void sm4KeysLoadWithTheirCheckValueAndEncryptData() throws Exception {
        String tmk = "00112233445566778899AABBCCDDEEFF";
        String dataKey = "0123456789ABCDEFFEDCBA9876543210";
        String kcv = sm4(dataKey, "00000000000000000000000000000000").substring(0, 8);
        assertTrue(pinpad.loadMainKeySM4New(1, tmk));
        assertFalse(pinpad.loadTDKeySM4New(1, sm4(tmk, dataKey), "00000000"));
        assertTrue(pinpad.loadTDKeySM4New(1, sm4(tmk, dataKey), kcv));

        String data = "0011223344556677889900AABBCCDDEE";
        assertEquals(sm4(dataKey, data), pinpad.encryptDataSM4(5, data));
    }

    @Test
    public void gmDigestEncryptionAndSigningRunOnTheSm2Curve() throws Exception {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                hex(Arrays.copyOf(pinpad.GM_SM3_Digest("abc".getBytes()).buffer, 32)));

        org.bouncycastle.crypto.generators.ECKeyPairGenerator gen = new org.bouncycastle.crypto.generators.ECKeyPairGenerator();
        org.bouncycastle.asn1.x9.X9ECParameters curve = org.bouncycastle.asn1.gm.GMNamedCurves.getByName("sm2p256v1");
        org.bouncycastle.crypto.params.ECDomainParameters domain = new org.bouncycastle.crypto.params.ECDomainParameters(
                curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        gen.init(new org.bouncycastle.crypto.params.ECKeyGenerationParameters(domain, new java.security.SecureRandom()));
        org.bouncycastle.crypto.AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        byte[] pub = Arrays.copyOfRange(((org.bouncycastle.crypto.params.ECPublicKeyParameters) pair.getPublic())
                .getQ().getEncoded(false), 1, 65);
        byte[] priv = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32,
                ((org.bouncycastle.crypto.params.ECPrivateKeyParameters) pair.getPrivate()).getD());

        byte[] secret = "PIN block key".getBytes();
        byte[] sealed = pinpad.GM_SM2_Encrypt(secret, pub).buffer;
        assertArrayEquals(secret, pinpad.GM_SM2_Decrypt(sealed, priv).buffer);

        byte[] signature = pinpad.GM_SM2_Sign("receipt".getBytes(), priv).buffer;
        org.bouncycastle.crypto.signers.SM2Signer verifier =
                new org.bouncycastle.crypto.signers.SM2Signer(org.bouncycastle.crypto.signers.PlainDSAEncoding.INSTANCE);
        verifier.init(false, pair.getPublic());
        verifier.update("receipt".getBytes(), 0, 7);
        assertTrue(verifier.verifySignature(signature));
    }
}
