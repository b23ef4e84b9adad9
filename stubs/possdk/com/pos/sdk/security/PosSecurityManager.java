/*
 * Stand-in for the P2000 terminal's PIN entry device (com.pos.sdk.security.PosSecurityManager).
 * It keeps keys by type and index (written plain, or encrypted under a stored key, checked against
 * their check value: the first bytes of the key's DES/3DES encryption of eight zero bytes), computes
 * DES/3DES (javax.crypto) or SM4 (BouncyCastle; keys written with algorithm flag 32) data encryption
 * and MACs, gives ISO 9564 format 0 PIN blocks under a DES PIN key for the digits typed on its
 * keyboard (typePin), and stores the named key files. The GM calls run on BouncyCastle: SM3 digests,
 * SM2 encryption (C1C3C2) with a public key of 64 bytes (X, Y), decryption and signing (r, s) with a
 * private key of 32 bytes, and the SM2 digest of a message with the signer's ID and public key.
 * SM2 verification and raw GM commands are not available here: they answer -1.
 * Key types: 2 master key, 3 PIN key, 4 MAC key, 5 data key, 6 track key.
 */
package com.pos.sdk.security;

import com.pos.sdk.utils.PosByteArray;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class PosSecurityManager {

    public interface EventListener {
        void onInfo(PosSecurityManager manager, int cmd, int err);

        void onError(PosSecurityManager manager, int info1, int info2);

        void onKeyboardShow(PosSecurityManager manager, byte[] layout, int timeout);

        void onKeyboardInput(PosSecurityManager manager, int key);

        void onPedPinBlockRet(PosSecurityManager manager, int err, byte[] pinBlock);

        void onPedVerifyPin(PosSecurityManager manager, int err, byte[] data);

        void onPedKeyManageRet(PosSecurityManager manager, int err);

        void onHwSensorTriggered(PosSecurityManager manager, int err, byte[] data, byte[] extra);

        void onHwSelfCheckRet(PosSecurityManager manager, int err, int selfCheckRet);
    }

    public static final int ERR_NO_KEY = -2;
    public static final int ERR_KCV = -3;
    public static final int ERR_PARAM = -4;
    public static final int ERR_NOT_SUPPORTED = -1;

    private static final PosSecurityManager INSTANCE = new PosSecurityManager();

    private final Map<String, byte[]> keys = new HashMap<>();
    /** The stored keys (type:index) that are SM4 keys. */
    private final java.util.Set<String> sm4Keys = new java.util.HashSet<>();
    private final Map<String, byte[]> keyFiles = new TreeMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    public boolean appServiceWorking;
    public int lastWriteKeyResult;
    private byte[] pinRequestPan;
    private int pinRequestKeyIdx;
    private boolean plainPinRequest;

    public static PosSecurityManager getDefault() {
        return INSTANCE;
    }

    public synchronized void registerListener(EventListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void unregisterListener(EventListener l) {
        listeners.remove(l);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private String findKey(int index, int... types) {
        for (int t : types) {
            if (keys.containsKey(t + ":" + index)) {
                return t + ":" + index;
            }
        }
        return null;
    }

    /** Encrypts or decrypts whole blocks with the stored key of this name, by its algorithm. */
    private byte[] crypt(String name, byte[] data, boolean encrypt) throws Exception {
        byte[] key = keys.get(name);
        return sm4Keys.contains(name) ? sm4(key, data, encrypt) : des(key, data, encrypt);
    }

    static byte[] sm4(byte[] key, byte[] data, boolean encrypt) {
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("not whole blocks");
        }
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    static byte[] des(byte[] key, byte[] data, boolean encrypt) throws Exception {
        Cipher c;
        if (key.length == 8) {
            c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            byte[] k24 = new byte[24];
            System.arraycopy(key, 0, k24, 0, 16);
            System.arraycopy(key, key.length == 24 ? 16 : 0, k24, 16, 8);
            c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        }
        return c.doFinal(data);
    }

    /** The check value of a key: its encryption of eight zero bytes. */
    public static byte[] checkValue(byte[] key) throws Exception {
        return des(key, new byte[8], true);
    }

    public int PedWriteKey(PedKeyInfo info, PedKcvInfo kcv) {
        try {
            if (info.keyData == null || info.keyLen <= 0 || info.keyLen > info.keyData.length) {
                return ERR_PARAM;
            }
            byte[] key = Arrays.copyOf(info.keyData, info.keyLen);
            boolean sm4 = info.algFlag == 32;
            if (sm4 ? key.length != 16 : key.length != 8 && key.length != 16 && key.length != 24) {
                return ERR_PARAM;
            }
            if (info.srcKeyType != 0) {
                String under = info.srcKeyType + ":" + info.srcKeyIdx;
                if (!keys.containsKey(under)) {
                    return ERR_NO_KEY;
                }
                key = crypt(under, key, false);
            }
            if (kcv != null && kcv.mode != 0 && kcv.check != null) {
                int n = kcv.check[0];
                byte[] cv = sm4 ? sm4(key, new byte[16], true) : checkValue(key);
                for (int i = 0; i < n; i++) {
                    if (cv[i] != kcv.check[1 + i]) {
                        return ERR_KCV;
                    }
                }
            }
            String name = info.dstKeyType + ":" + info.dstKeyIdx;
            keys.put(name, key);
            if (sm4) {
                sm4Keys.add(name);
            } else {
                sm4Keys.remove(name);
            }
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    /** Encrypts (mode 1) or decrypts (mode 0) whole blocks with the data, track or work key of this index. */
    public int PedCalDes(int keyIdx, int mode, byte[] data, PosByteArray out) {
        String key = findKey(keyIdx, 5, 6, 4, 3);
        if (key == null) {
            return ERR_NO_KEY;
        }
        try {
            out.buffer = crypt(key, data, mode == 1);
            out.len = out.buffer.length;
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    /**
     * MAC with the MAC key of this index over the data padded with zeros to whole blocks (8 bytes,
     * 16 for an SM4 key): mode 0 CBC with the whole key (X9.9), mode 1 CBC with the left half and the
     * last block with the whole key (X9.19; DES keys), mode 2 all blocks XORed together, then
     * encrypted with the whole key.
     */
    public int PedGetMac(int keyIdx, int mode, byte[] data, PosByteArray out) {
        String name = findKey(keyIdx, 4, 5);
        if (name == null) {
            return ERR_NO_KEY;
        }
        if (data == null || mode < 0 || mode > 2) {
            return ERR_PARAM;
        }
        try {
            boolean sm4 = sm4Keys.contains(name);
            int size = sm4 ? 16 : 8;
            byte[] key = keys.get(name);
            byte[] padded = Arrays.copyOf(data, Math.max(size, (data.length + size - 1) / size * size));
            byte[] left = Arrays.copyOf(key, 8);
            byte[] acc = new byte[size];
            int blocks = padded.length / size;
            for (int b = 0; b < blocks; b++) {
                for (int i = 0; i < size; i++) {
                    acc[i] ^= padded[b * size + i];
                }
                if (mode == 0 || (mode == 1 && sm4)) {
                    acc = crypt(name, acc, true);
                } else if (mode == 1) {
                    acc = des(b == blocks - 1 ? key : left, acc, true);
                }
            }
            if (mode == 2) {
                acc = crypt(name, acc, true);
            }
            out.buffer = acc;
            out.len = size;
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int PedGetRandom(int len, PosByteArray out) {
        out.buffer = new byte[len];
        new SecureRandom().nextBytes(out.buffer);
        out.len = len;
        return 0;
    }

    public int PedErase() {
        keys.clear();
        sm4Keys.clear();
        return 0;
    }

    public int PedSetKeyLayout(byte[] layout, int mode) {
        return layout == null ? ERR_PARAM : 0;
    }

    public int PedSetIntervalTime(int a, int b) {
        return 0;
    }

    /**
     * Starts PIN entry with the PIN key of this index; initData holds the 16 ASCII digits of the
     * PAN field. The keyboard is shown to the listeners; the PIN block follows typePin.
     */
    public int PedGetPinBlock(int keyType, int keyIdx, int mode, int timeout, byte[] initData, String lengths) {
        pinRequestPan = Arrays.copyOf(initData, 16);
        pinRequestKeyIdx = keyIdx;
        plainPinRequest = false;
        showKeyboard(timeout);
        return 0;
    }

    public int PedVerifyPlainPin(int icSlot, int mode, int timeout, String lengths) {
        pinRequestPan = null;
        plainPinRequest = true;
        showKeyboard(timeout);
        return 0;
    }

    private void showKeyboard(int timeout) {
        byte[] layout = "123456789C0E".getBytes();
        for (EventListener l : listeners()) {
            l.onKeyboardShow(this, layout, timeout);
        }
    }

    public int PedCancelPinBlock() {
        pinRequestPan = null;
        plainPinRequest = false;
        return 0;
    }

    /** The card holder types these digits and presses enter. */
    public void typePin(String pin) {
        for (int i = 0; i < pin.length(); i++) {
            for (EventListener l : listeners()) {
                l.onKeyboardInput(this, i + 1);
            }
        }
        if (plainPinRequest) {
            plainPinRequest = false;
            for (EventListener l : listeners()) {
                l.onPedVerifyPin(this, 0, pin.getBytes());
            }
            return;
        }
        if (pinRequestPan == null) {
            return;
        }
        byte[] block;
        int err = 0;
        try {
            byte[] pinField = new byte[8];
            Arrays.fill(pinField, (byte) 0xFF);
            String s = "0" + Integer.toHexString(pin.length()).toUpperCase() + pin;
            while (s.length() < 16) {
                s += "F";
            }
            for (int i = 0; i < 8; i++) {
                pinField[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            String pan = new String(pinRequestPan);
            for (int i = 0; i < 8; i++) {
                pinField[i] ^= (byte) Integer.parseInt(pan.substring(2 * i, 2 * i + 2), 16);
            }
            String key = findKey(pinRequestKeyIdx, 3);
            if (key == null || sm4Keys.contains(key)) {
                err = ERR_NO_KEY;
                block = new byte[]{0};
            } else {
                byte[] enc = crypt(key, pinField, true);
                block = new byte[9];
                block[0] = 8;
                System.arraycopy(enc, 0, block, 1, 8);
            }
        } catch (Exception e) {
            err = ERR_PARAM;
            block = new byte[]{0};
        }
        pinRequestPan = null;
        for (EventListener l : listeners()) {
            l.onPedPinBlockRet(this, err, block);
        }
    }

    public int PedSetKeyEntry(String name, byte[] data) {
        keyFiles.put(name, data.clone());
        return 0;
    }

    public int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] d = keyFiles.get(name);
        if (d == null) {
            return ERR_NO_KEY;
        }
        out.buffer = d.clone();
        out.len = d.length;
        return 0;
    }

    public int PedDeleteKeyEntry(String name) {
        return keyFiles.remove(name) == null ? ERR_NO_KEY : 0;
    }

    public String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        for (String n : keyFiles.keySet()) {
            if (n.startsWith(prefix)) {
                names.add(n);
            }
        }
        return names.toArray(new String[0]);
    }

    public int SysSetAppServiceState(boolean working) {
        appServiceWorking = working;
        return 0;
    }

    public int SysSetWriteKeyResult(int result) {
        lastWriteKeyResult = result;
        return 0;
    }

    public int GmTransmitData(byte[] data, PosByteArray out) {
        return ERR_NOT_SUPPORTED;
    }

    private static final org.bouncycastle.asn1.x9.X9ECParameters SM2 =
            org.bouncycastle.asn1.gm.GMNamedCurves.getByName("sm2p256v1");
    private static final org.bouncycastle.crypto.params.ECDomainParameters SM2_DOMAIN =
            new org.bouncycastle.crypto.params.ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    private static org.bouncycastle.crypto.params.ECPublicKeyParameters sm2Public(byte[] key) {
        byte[] point = key.length == 64 ? concat(new byte[]{4}, key) : key;
        return new org.bouncycastle.crypto.params.ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2_DOMAIN);
    }

    private static org.bouncycastle.crypto.params.ECPrivateKeyParameters sm2Private(byte[] key) {
        return new org.bouncycastle.crypto.params.ECPrivateKeyParameters(new java.math.BigInteger(1, key), SM2_DOMAIN);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int give(byte[] result, PosByteArray out) {
        out.buffer = result;
        out.len = result.length;
        return 0;
    }

    public int GmSM2Encrypt(byte[] data, byte[] key, PosByteArray out) {
        try {
            org.bouncycastle.crypto.engines.SM2Engine e =
                    new org.bouncycastle.crypto.engines.SM2Engine(org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C3C2);
            e.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(sm2Public(key), new SecureRandom()));
            return give(e.processBlock(data, 0, data.length), out);
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Decrypt(byte[] data, byte[] key, PosByteArray out) {
        try {
            org.bouncycastle.crypto.engines.SM2Engine e =
                    new org.bouncycastle.crypto.engines.SM2Engine(org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C3C2);
            e.init(false, sm2Private(key));
            return give(e.processBlock(data, 0, data.length), out);
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Sign(byte[] data, byte[] key, PosByteArray out) {
        try {
            org.bouncycastle.crypto.signers.SM2Signer signer =
                    new org.bouncycastle.crypto.signers.SM2Signer(org.bouncycastle.crypto.signers.PlainDSAEncoding.INSTANCE);
            signer.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(sm2Private(key), new SecureRandom()));
            signer.update(data, 0, data.length);
            return give(signer.generateSignature(), out);
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Verify(byte[] data, byte[] id, byte[] key) {
        return ERR_NOT_SUPPORTED;
    }

    /** SM3 of Z (the signer's ID and public key) followed by the message. */
    public int GmSM2Digest(byte[] data, byte[] id, byte[] key, PosByteArray out) {
        try {
            org.bouncycastle.crypto.params.ECPublicKeyParameters pub = sm2Public(key);
            org.bouncycastle.crypto.digests.SM3Digest d = new org.bouncycastle.crypto.digests.SM3Digest();
            int bits = id.length * 8;
            d.update((byte) (bits >> 8));
            d.update((byte) bits);
            d.update(id, 0, id.length);
            for (java.math.BigInteger v : new java.math.BigInteger[]{SM2.getCurve().getA().toBigInteger(),
                    SM2.getCurve().getB().toBigInteger(), SM2.getG().getAffineXCoord().toBigInteger(),
                    SM2.getG().getAffineYCoord().toBigInteger(), pub.getQ().getAffineXCoord().toBigInteger(),
                    pub.getQ().getAffineYCoord().toBigInteger()}) {
                byte[] b = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, v);
                d.update(b, 0, b.length);
            }
            byte[] z = new byte[32];
            d.doFinal(z, 0);
            d.update(z, 0, z.length);
            d.update(data, 0, data.length);
            byte[] e = new byte[32];
            d.doFinal(e, 0);
            return give(e, out);
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public int GmSM3Digest(byte[] data, PosByteArray out) {
        org.bouncycastle.crypto.digests.SM3Digest d = new org.bouncycastle.crypto.digests.SM3Digest();
        d.update(data, 0, data.length);
        byte[] r = new byte[32];
        d.doFinal(r, 0);
        return give(r, out);
    }
}
