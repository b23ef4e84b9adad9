package app.pinpad;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import app.bridge.JsBridgeBase;
import app.emv.DesUtil;
import app.emv.HexUtil;
import app.emv.PedKeyWriter;
import app.emv.Sm4Util;
import app.emv.TerminalSettings;
import app.i18n.I18n;
import app.log.Logger;
import callbacks.PinCallback;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import java.util.List;
import android.content.Context;
import android.content.pm.PackageManager;
import app.emv.BlockCipherUtil;
import app.emv.BcdUtil;
import java.util.ArrayList;
import android.util.Log;
import app.emv.DataUtil;
import android.os.RemoteException;
import app.emv.qpboc.PbocProcessor;
import lombok.SneakyThrows;

/**
 * One instance owns the PIN-session state that the input methods reset, SecurityEventListener
 * updates and setPinpadLayout reads: isInputpin, stoppedpin, pinLength, randomKey and pinpadMode.
 * Because these are plain fields rather than per-call values, every PIN session started through
 * the same instance reads and writes the same copies, and a second session begun before the first
 * ends overwrites them.
 */
public class KeyManager extends JsBridgeBase {

    private PinCallback callback = null;
    /**
     * Values checkOneOf accepts for any key type argument. LoadKey, LoadKeyI, LoadKeySM4,
     * buildKeyId, OwnerPermission, addKeyOwner and deleteKeyOwner all validate against this set,
     * so a new stored key type has to be added here before any of them will accept it.
     */
    private static final int[] keyTypes = new int[]{1, 4, 5, 6, 2, 3, 9, 0};
    /**
     * Shared writer used for key loads and for the DES and MAC calculations. The track encryptors
     * instead create their own PedKeyWriter for each call. The constructor sets this writer's
     * retry interval before anything else uses it.
     */
    private PedKeyWriter cipher = new PedKeyWriter();
    /**
     * Platform security service behind PIN block and plain-PIN requests, key layout, SM2/SM3
     * calls, listener registration, pad cancellation and the write-key result reports sent after
     * master key loads.
     */
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    /**
     * Settings singleton that supplies aidStore (read for logging during PIN entry), aidParams
     * entry 52 (filled with the online PIN block by onPedPinBlockRet) and lastMessage (used by
     * setPinpadLayout to choose the layout size).
     */
    private TerminalSettings keyStore = TerminalSettings.getInstance();
    /**
     * The single listener object that every PIN input method registers; the listener unregisters
     * itself when a PIN block or a keyboard error ends the session.
     */
    private SecurityEventListener eventListener = new SecurityEventListener();
    /**
     * Mode 1 forwards the keyboard's key data unchanged. In mode 0 onKeyboardShow keeps the
     * scrambled order in randomKey and hands the callback an ordered copy, and setPinpadLayout
     * remaps the layout through randomKey. The value is read from TerminalSettings in the
     * constructor and changed only by setPinpadMode.
     */
    private int pinpadMode = 1;
    private byte[] cachedKey = null;
    /**
     * Copy of the key data from the first onKeyboardShow of a session in mode 0. setPinpadLayout
     * passes it to switchFixToRandomBytes, so in that mode the keyboard must have been shown
     * before the layout is set.
     */
    private byte[] randomKey = null;
    /**
     * Broadcast action sent by PinBeepStart, which the listener calls on each accepted key code
     * and when a PIN result or keyboard error ends input.
     */
    private String clickAction = "android.intent.action.CLICK";
    private int counter = 0;
    private boolean cancelled = false;
    private boolean pinAborted = false;
    /**
     * Stride between the index blocks of consecutive master keys in computeKeyIndex. Master key m
     * uses device indices from 6(m-1)+1 upward, so the indices belonging to different master keys
     * never overlap.
     */
    private int keyCountLimit = 6;
    private int maxKeyLength = 64;
    /**
     * 64 / 6 = 10 by integer division. This is the highest master key number that computeKeyIndex,
     * loadMainKey2 and the WithKcvNew loaders accept.
     */
    private int chunkSize = maxKeyLength / keyCountLimit;

    /**
     * Reloads master key mkid of area nArea from its persisted text into device index 62 and
     * returns whether the device accepted it. The stored text is either plain hex, which is loaded
     * in clear, or "havetlk&key" / "havetlk&key&kcv". The havetlk forms are loaded from index 61
     * after loadTlkOfArea has put the area's TLK there. The area work-key loaders call this first
     * because index 62 is shared by all areas and master keys.
     */
    private boolean loadTmkOfArea(int nArea, int mkid) {
        Logger.logInfo(KeyManager.class, "LoadTmkOfArea [area] = " + nArea + " [mkid] = " + mkid);
        // Area 0 belongs to the New scheme handled by other methods; here it returns false before
        // any range check runs.
        if (0 == nArea)
            return false;
        
        checkMin(nArea, "area", 1);
        checkMax(nArea, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        // Master keys are stored as type 2 under (area-1)*1000+mkid, so area 2 with mkid 5 is read
        // from entry 1005.
        String key = app.emv.KeyManager.loadKeyString(buildKeyId(nArea, 2, mkid), 2);
        Logger.logInfo(KeyManager.class, nArea + "区域TMK = " + (key == null ? null : "***"));
        if (key != null) {
            // This prefix is written by loadMainKeyWithKcvByArea for a master key that arrived
            // encrypted under the area's TLK.
            if (key.startsWith("havetlk")) {
                // The TLK has to sit in index 61 before the master key is loaded from it. The
                // boolean result is discarded, so a missing TLK shows up as the LoadKey below
                // returning false.
                loadTlkOfArea(nArea);
                // "havetlk&K&C" splits into three parts and "havetlk&K" into two; any other count
                // makes the method return false.
                String[] tmklist = key.split("&");
                Logger.logInfo(KeyManager.class, "tmklist.length = " + tmklist.length);
                String strlist = tmklist.toString();
                Logger.logInfo(KeyManager.class, "tmklist.toString = " + strlist);
                // [1] key data, [2] check value
                if (tmklist.length == 3) {
                    Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                    Logger.logInfo(KeyManager.class, "tmklist[1] = ***");
                    Logger.logInfo(KeyManager.class, "tmklist[2] = ***");
                    byte[] keyStr = HexUtil.hexStringToBytes(tmklist[1], tmklist[1].length());
                    byte[] cv = HexUtil.hexStringToBytes(tmklist[2], tmklist[2].length());
                        
                    // Source type 2 at index 61 and destination type 2 at index 62. Mode 1 is
                    // paired with the stored check value, which LoadKey sends as 0x04 followed by
                    // its first four bytes.
                    if (LoadKey(2, 61, 2, 62, keyStr.length, keyStr, 1, cv)) {
                        return true;
                    }
                } else {
                    if (tmklist.length != 2) {
                        return false;
                    } else {
                        Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                        Logger.logInfo(KeyManager.class, "tmklist[1] = ***");
                        byte[] keyStr = HexUtil.hexStringToBytes(tmklist[1], tmklist[1].length());
                        // Without a stored check value, a zeroed buffer goes with mode 0.
                        byte[] cv = new byte[5];
                        if (LoadKey(2, 61, 2, 62, keyStr.length, keyStr, 0, cv)) {
                            return true;
                        }
                    }
                }
            } else {
                // Plain entries come from loadMainKeyByArea and are loaded in clear with source
                // type and index 0, the same call that first wrote them.
                byte[] keyStr = HexUtil.hexStringToBytes(key, key.length());
                byte[] cv = new byte[5];
                if (LoadKey(0, 0, 2, 62, keyStr.length, keyStr, 0, cv)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * SM4 counterpart of loadTmkOfArea, with the same stored formats and device indices, written
     * through LoadKeySM4 and loadTlkSm4OfArea. It has no area-0 early return, so area 0 goes
     * straight into the range checks.
     */
    private boolean loadTmkSm4OfArea(int nArea, int mkid) {
        Logger.logInfo(KeyManager.class, "LoadTmkSM4OfArea [area] = " + nArea + " [mkid] = " + mkid);
        
        checkMin(nArea, "area", 1);
        checkMax(nArea, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        String key = app.emv.KeyManager.loadKeyString(buildKeyId(
                nArea, 2, mkid), 2);
        Logger.logInfo(KeyManager.class, nArea + "区域TMK = " + (key == null ? null : "***"));
        if (key != null) {
            if (key.startsWith("havetlk")) {
                loadTlkSm4OfArea(nArea);
                String[] tmklist = key.split("&");
                Logger.logInfo(KeyManager.class, "tmklist.length = " + tmklist.length);
                String strlist = tmklist.toString();
                Logger.logInfo(KeyManager.class, "tmklist.toString = " + strlist);
                if (tmklist.length == 3) {
                    Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                    Logger.logInfo(KeyManager.class, "tmklist[1] = ***");
                    Logger.logInfo(KeyManager.class, "tmklist[2] = ***");
                    byte[] keyStr = HexUtil.hexStringToBytes(tmklist[1], tmklist[1].length());
                    byte[] cv = HexUtil.hexStringToBytes(tmklist[2], tmklist[2].length());
                    if (LoadKeySM4(2, 61, 2, 62, keyStr.length, keyStr, 1, cv)) {
                        return true;
                    }
                } else {
                    if (tmklist.length != 2) {
                        return false;
                    } else {
                        Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                        Logger.logInfo(KeyManager.class, "tmklist[1] = ***");
                        byte[] keyStr = HexUtil.hexStringToBytes(tmklist[1], tmklist[1].length());
                        byte[] cv = new byte[5];
                        if (LoadKeySM4(2, 61, 2, 62, keyStr.length, keyStr, 0, cv)) {
                            return true;
                        }
                    }
                }
            } else {
                byte[] key_1 = HexUtil.hexStringToBytes(key, key.length());
                byte[] cv = new byte[5];
                if (LoadKeySM4(0, 0, 2, 62, key_1.length, key_1, 0, cv)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Puts the PIN key of area nArea under master key mkid into the device. It reloads the master
     * key, then loads the stored type-3 text twice under the key at index 62: as type 5 at index
     * 63 for the calculateDes(63, ...) callers, and as type 3 at index 62 for PedGetPinBlock with
     * index 62. A master key that cannot be loaded throws; a missing PIN key entry returns false.
     */
    private boolean loadTpkOfArea(int nArea, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTpkOfArea [area] = " + nArea + " [mkid] = " + mkid);
        if (0 == nArea)
            return false;
        
        if (!loadTmkOfArea(nArea, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");
            String key = app.emv.KeyManager.loadKeyString(buildKeyId(
                    nArea, 3, mkid), 3);
            if (key == null) {
                return false;
            }
            byte[] keyStr = HexUtil.hexStringToBytes(key, key.length());
            byte[] cv = new byte[5];
            Logger.logInfo(KeyManager.class, "TPK = " + key);
            // The result of this load is discarded, so the method's return value reflects only the
            // type-3 load on the next line.
            LoadKey(2, 62, 5, 63, keyStr.length, keyStr, 0, cv);
            boolean ret = LoadKey(2, 62, 3, 62, keyStr.length, keyStr, 0, cv);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            }

            return false;
        }
    }

    /**
     * SM4 counterpart of loadTpkOfArea. It uses the SM4 master key loader and LoadKeySM4 and has
     * no area-0 check.
     */
    private boolean loadTpkSm4OfArea(int nArea, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTpkSM4OfArea [area] = " + nArea + " [mkid] = " + mkid);
        if (!loadTmkSm4OfArea(nArea, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");
            String key = app.emv.KeyManager.loadKeyString(buildKeyId(
                    nArea, 3, mkid), 3);
            if (key == null) {
                return false;
            }
            byte[] keyStr = HexUtil.hexStringToBytes(key, key.length());
            byte[] cv = new byte[5];
            Logger.logInfo(KeyManager.class, "TPK = " + key);
            LoadKeySM4(2, 62, 5, 63, keyStr.length, keyStr, 0, cv);
            boolean ret = LoadKeySM4(2, 62, 3, 62, keyStr.length, keyStr, 0, cv);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            }
            return false;
        }
    }

    /**
     * Rearranges a fixed key layout into the scrambled order captured by onKeyboardShow. out
     * starts as a copy of fix. Then, for positions 0 to 8 and 10, the 8-byte block at out[i*8] is
     * replaced by the fix block for the digit shown at that position; position 9 keeps its fixed
     * block. Example: random[2] = '7' copies fix[48..55] into out[16..23], and '0' copies
     * fix[72..79]. fix therefore needs at least 80 bytes and out at least 88.
     */
    @JavascriptInterface
    private void switchFixToRandomBytes(byte[] out, byte[] fix, byte[] random) {
        Logger.logInfo(KeyManager.class, "switchFixToRandomBytes");

        String rand = HexUtil.toSpacedHex(random, random.length);
        Logger.logInfo(KeyManager.class, "random>>>" + rand);
        // out must be at least as long as fix; setPinpadLayout passes two buffers of equal length.
        System.arraycopy(fix, 0, out, 0, fix.length);

        rand = HexUtil.toSpacedHex(out, out.length);
        Logger.logInfo(KeyManager.class, "step1>>>" + rand);

        // random's length bounds the loop, so key data shorter than 11 bytes remaps fewer
        // positions, and bytes past index 10 are never used.
        for (int i = 0; i < random.length; i++) {
            if (i != 9 && i <= 10) {
                Logger.logInfo(KeyManager.class, "i = " + i + " random[i] = " + random[i]);
                // digit '0' selects the block at offset 72
                int pos1 = random[i] - '0' != 0 ? (random[i] - '0' - 1) * 8 : 72;
                // pos is only logged; pos1 is the offset actually copied from.
                int pos = (random[i] - '0' - 1) * 8;
                Logger.logInfo(KeyManager.class, "pos = " + pos);
                System.arraycopy(fix, pos1, out, i * 8, 8);
            }
        }
    }

    /**
     * Asks the security service to cancel a PIN block request. The listener stays registered, so
     * whatever it reports afterwards still reaches the callback.
     */
    @JavascriptInterface
    public void ClosePinpad() {
        this.securityManager.PedCancelPinBlock();
    }

    /**
     * Sends raw bytes to the security chip and returns its reply. A non-zero status gives null,
     * and so does any exception from the call, which leaves nRet at -1 and is logged as missing
     * chip support.
     */
    @JavascriptInterface
    public PosByteArray GM_RAW(byte[] bufIn) {
        PosByteArray p = new PosByteArray();
        int nRet = -1;
        try {
            nRet = this.securityManager.GmTransmitData(bufIn, p);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet != 0) {
            p = null;
        }
        return p;
    }

    /**
     * SM2 decryption of bufIn with the key in keyBufIn. It follows the GM_RAW pattern, so the
     * caller gets null both when the chip rejects the input and when the call is unsupported.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(byte[] bufIn, byte[] keyBufIn) {
        PosByteArray p = new PosByteArray();
        int nRet = -1;
        try {
            nRet = this.securityManager.GmSM2Decrypt(bufIn, keyBufIn, p);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet != 0) {
            p = null;
        }
        return p;
    }

    /**
     * SM2 digest over bufIn with the identity bufId and the key in keyBufIn. A non-zero status or
     * an exception gives null.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(byte[] bufIn, byte[] bufId, byte[] keyBufIn) {
        PosByteArray p = new PosByteArray();
        int nRet = -1;
        try {
            nRet = this.securityManager.GmSM2Digest(bufIn, bufId, keyBufIn, p);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet != 0) {
            p = null;
        }
        return p;
    }

    /**
     * SM2 encryption of bufIn with keyBufIn. A non-zero status or an exception gives null.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(byte[] bufIn, byte[] keyBufIn) {
        PosByteArray p = new PosByteArray();
        int nRet = -1;
        try {
            nRet = this.securityManager.GmSM2Encrypt(bufIn, keyBufIn, p);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet != 0) {
            p = null;
        }
        return p;
    }

    /**
     * SM2 signature over bufIn with keyBufIn. A non-zero status or an exception gives null.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(byte[] bufIn, byte[] keyBufIn) {
        PosByteArray p = new PosByteArray();
        int nRet = -1;
        try {
            nRet = this.securityManager.GmSM2Sign(bufIn, keyBufIn, p);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet != 0) {
            p = null;
        }
        return p;
    }

    /**
     * Returns true only when GmSM2Verify returns 0. An exception leaves nRet at -1, so an
     * unsupported chip reads the same as a signature that fails to verify.
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(byte[] bufIn, byte[] bufId, byte[] keyBufIn) {
        int nRet = -1;
        try {
            nRet = this.securityManager.GmSM2Verify(bufIn, bufId, keyBufIn);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * SM3 digest of bufIn. A non-zero status or an exception gives null.
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(byte[] bufIn) {
        PosByteArray p = new PosByteArray();
        int nRet = -1;
        try {
            nRet = this.securityManager.GmSM3Digest(bufIn, p);
        } catch (Exception e) {
            Logger.logError(KeyManager.class, "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if (nRet != 0) {
            p = null;
        }
        return p;
    }

    /**
     * Loads bufIn into device key nDestKeyType/nDestKeyIdx under source key
     * nSrcKeyFlag/nSrcKeyIdx, the clear-text loaders passing 0/0 as source. Success is
     * writeKeyWithMode returning 0. Both types must be in keyTypes. A check value becomes a 5-byte
     * buffer of 0x04 plus its first four bytes; for example AB CD EF 01 23 gives 04 AB CD EF 01.
     * Null leaves five zero bytes. Mode is passed on unchanged.
     */
    @JavascriptInterface
    public boolean LoadKey(int nSrcKeyFlag, int nSrcKeyIdx, int nDestKeyType, int nDestKeyIdx, int nDestKeyLen,
                           byte[] bufIn, int Mode, byte[] arrCv) {
        byte[] aucCheckBuf = new byte[5];

        Logger.logInfo(KeyManager.class, "LoadKey:");
        Logger.logInfo(KeyManager.class, "srcKeyType:" + nSrcKeyFlag + " srcKeyIdx:" + nSrcKeyIdx +
                " dstKeyType:" + nDestKeyType + " dstKeyIdx:" + nDestKeyIdx + " dstKeyLen:" + nDestKeyLen +
                " bufInLen:" + bufIn.length);
        Logger.logInfo(KeyManager.class, "mode:" + Mode);
        checkOneOf(nSrcKeyFlag, "srcKeyType", KeyManager.keyTypes);
        checkOneOf(nDestKeyType, "dstKeyType", KeyManager.keyTypes);

        // arrCv needs at least four bytes for the arraycopy; only those four are sent, so an
        // 8-byte check value is cut to its first half.
        if (arrCv != null) {
            String str1 = HexUtil.toSpacedHex(arrCv, arrCv.length);
            Logger.logInfo(KeyManager.class, "aucCheckBufIn:" + str1);
            aucCheckBuf[0] = 0x04;
            System.arraycopy(arrCv, 0, aucCheckBuf, 1, 4);
        }

        // The 0 in the fifth argument is the one value that distinguishes this call from
        // LoadKeySM4.
        int nRet = this.cipher.writeKeyWithMode(nSrcKeyFlag, nSrcKeyIdx, nDestKeyType, nDestKeyIdx, 0, nDestKeyLen,
                bufIn, Mode, aucCheckBuf);
        if (nRet == 0) {
            Logger.logInfo(KeyManager.class, "LoadKey:true");
            return true;
        } else {
            Logger.logInfo(KeyManager.class, "LoadKey:false " + nRet );
            return false;
        }
    }

    /**
     * Same request as LoadKey, but returns the raw status so that callers such as
     * loadProtectKeyNew can react to specific codes.
     */
    @JavascriptInterface
    public int LoadKeyI(int nSrcKeyFlag, int nSrcKeyIdx, int nDestKeyType, int nDestKeyIdx, int nDestKeyLen,
                        byte[] bufIn, int Mode, byte[] arrCv) {
        byte[] aucCheckBuf = new byte[5];

        Logger.logInfo(KeyManager.class, "LoadKey:");
        Logger.logInfo(KeyManager.class, "srcKeyType:" + nSrcKeyFlag + " srcKeyIdx:" + nSrcKeyIdx +
                " dstKeyType:" + nDestKeyType + " dstKeyIdx:" + nDestKeyIdx + " dstKeyLen:" + nDestKeyLen +
                " bufInLen:" + bufIn.length);
        Logger.logInfo(KeyManager.class, "mode:" + Mode);
        checkOneOf(nSrcKeyFlag, "srcKeyType", KeyManager.keyTypes);
        checkOneOf(nDestKeyType, "dstKeyType", KeyManager.keyTypes);

        if (arrCv != null) {
            String str1 = HexUtil.toSpacedHex(arrCv, arrCv.length);
            Logger.logInfo(KeyManager.class, "aucCheckBufIn:" + str1);
            aucCheckBuf[0] = 0x04;
            System.arraycopy(arrCv, 0, aucCheckBuf, 1, 4);
        }

        return this.cipher.writeKeyWithMode(nSrcKeyFlag, nSrcKeyIdx, nDestKeyType, nDestKeyIdx, 0, nDestKeyLen,
                bufIn, Mode, aucCheckBuf);
    }

    /**
     * Same as LoadKey except that it passes 0x20 where LoadKey passes 0 as the fifth
     * writeKeyWithMode argument. Every SM4 area loader goes through here.
     */
    @JavascriptInterface
    public boolean LoadKeySM4(int nSrcKeyFlag, int nSrcKeyIdx, int nDestKeyType, int nDestKeyIdx, int nDestKeyLen,
                              byte[] bufIn, int Mode, byte[] arrCv) {
        byte[] aucCheckBuf = new byte[5];

        Logger.logInfo(KeyManager.class, "LoadKey:");
        Logger.logInfo(KeyManager.class, "srcKeyType:" + nSrcKeyFlag + " srcKeyIdx:" + nSrcKeyIdx +
                " dstKeyType:" + nDestKeyType + " dstKeyIdx:" + nDestKeyIdx + " dstKeyLen:" + nDestKeyLen +
                " bufInLen:" + bufIn.length);
        Logger.logInfo(KeyManager.class, "mode:" + Mode);
        checkOneOf(nSrcKeyFlag, "srcKeyType", KeyManager.keyTypes);
        checkOneOf(nDestKeyType, "dstKeyType", KeyManager.keyTypes);

        if (arrCv != null) {
            String str1 = HexUtil.toSpacedHex(arrCv, arrCv.length);
            Logger.logInfo(KeyManager.class, "aucCheckBufIn:" + str1);
            aucCheckBuf[0] = 0x04;
            System.arraycopy(arrCv, 0, aucCheckBuf, 1, 4);
        }

        int nRet = this.cipher.writeKeyWithMode(nSrcKeyFlag, nSrcKeyIdx, nDestKeyType, nDestKeyIdx, 0x20, nDestKeyLen,
                bufIn, Mode, aucCheckBuf);
        if (nRet == 0) {
            Logger.logInfo(KeyManager.class, "LoadKey:true");
            return true;
        } else {
            Logger.logInfo(KeyManager.class, "LoadKey:false " + nRet );
            return false;
        }
    }

    // The owner lists are kept under the stored key type: keyType 1 is a TPK (3), 2 a TEK (6), 3 a TAK (4).
    private static int ownerKeyType(int keyType) {
        // Types other than 1, 2 and 3 pass through unchanged and are then validated against
        // keyTypes by OwnerPermission.
        return keyType == 1 ? 3 : (keyType == 2 ? 6 : (keyType == 3 ? 4 : keyType));
    }

    /**
     * Checks that the package name in TerminalSettings' cryptoHelper appears in the owner list
     * stored for this key. A missing or empty list makes the check pass for any package. Lists are
     * filled by addKeyOwner, which the area loaders call after a successful load, so keys written
     * by those loaders normally have their owner recorded.
     */
    @JavascriptInterface
    public boolean OwnerPermission(int nArea, int mkid, int nKeyType) {
        checkMin(nArea, "area", 1);
        checkMax(nArea, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        checkOneOf(nKeyType, "keyType", KeyManager.keyTypes);


        // Owner lists are stored under the same buildKeyId number and type as the key they guard.
        List<Object> keyOwnerList = app.emv.KeyManager.readOwnerList(buildKeyId(nArea, nKeyType, mkid), nKeyType);
        if (keyOwnerList != null && keyOwnerList.size() > 0) {
            if (!keyOwnerList.contains(TerminalSettings.getInstance().cryptoHelper.packageName)) {
                String call = TerminalSettings.getInstance().cryptoHelper.packageName;
                Logger.logError(KeyManager.class, "[area] " + nArea + " [mkid] " + mkid + " [keyType] " + nKeyType +"密钥owner设置，不包含"+call);
                return false;
            }
        }

        return true;
    }

    /**
     * Plays the key click by broadcasting clickAction. The listener calls it on each accepted key
     * code and when a PIN result or keyboard error arrives.
     */
    @JavascriptInterface
    public void PinBeepStart() {
        this.context.sendBroadcast(new Intent(this.clickAction));
    }

    /**
     * Replaces a stored clear master key with a new one sent encrypted under the old key: DesUtil
     * turns Key into clear text using the stored key, and loadMainKeyByArea then writes and
     * persists the result. A prior clear load is required. Entries loaded under a TLK are refused,
     * because their stored text carries the havetlk prefix and fields rather than the bare key.
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int nArea, int nTmkIdx, String Key) throws Exception {
        Logger.logInfo(KeyManager.class, "UpdateMainKeyByArea");
        checkNotNull(Key, "key");

        // There is no range check of its own; buildKeyId validates area and index before the
        // lookup.
        String key = app.emv.KeyManager.loadKeyString(buildKeyId(nArea, 2, nTmkIdx), 2);

        if (key == null) {
            throw new Exception(I18n.getInstance().localize("主密钥未载入,无法update,第一次写入明文请使用loadMainKeyByArea接口",
                    "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        } else {
            Logger.logInfo(KeyManager.class, "原tmk明文为 ***");
            Logger.logInfo(KeyManager.class, "待更新key为  " + Key);
            if (key.startsWith("havetlk")) {
                throw new Exception(I18n.getInstance().localize("此接口无法支持存在顶层TLK情况下的TMK更新",
                        "This interface cannot support TMK updates with top-level TLK"));
            }

            // 将密文密钥用原TMK解密成明文
            String seckey = DesUtil.crypt(Key, key, 1);
            Logger.logInfo(KeyManager.class, "解密完密钥为  ***");
            return loadMainKeyByArea(nArea, nTmkIdx, seckey);

        }
    }

    /**
     * SM4 version of UpdateMainKeyByArea. The new key must be 32 hex characters (16 bytes).
     * Sm4Util.decrypt receives the new ciphertext and the old stored key as bytes, and the clear
     * result is turned back into hex for loadMainKeySM4ByArea.
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int nArea, int nTmkIdx, String str) throws Exception {
        Logger.logInfo(KeyManager.class, "UpdateMainKeySM4ByArea");
        checkNotNull(str, "key");
        checkEquals(str.length(), "key.length()", 32);

        String key = app.emv.KeyManager.loadKeyString(buildKeyId(nArea, 2, nTmkIdx), 2);

        if (key == null) {
            throw new Exception(I18n.getInstance().localize("主密钥未载入,无法update,第一次写入明文请使用loadMainKeyByArea接口",
                    "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        } else {
            Logger.logInfo(KeyManager.class, "原tmk明文为 ***");
            Logger.logInfo(KeyManager.class, "待更新key为  " + str);
            if (key.startsWith("havetlk")) {
                throw new Exception(I18n.getInstance().localize("此接口无法支持存在顶层TLK情况下的TMK更新",
                        "This interface cannot support TMK updates with top-level TLK"));
            }
            byte[] seckey = Sm4Util.decrypt(HexUtil.hexStringToBytes(str, str.length()), HexUtil.hexStringToBytes(key, key.length()));
            Logger.logInfo(KeyManager.class, "解密完密钥为  ***");
            return loadMainKeySM4ByArea(nArea, nTmkIdx, HexUtil.toHexString(seckey, 0, seckey.length));
        }

    }

    /**
     * Stores the context for broadcasts and feature checks, reads pinpadMode from TerminalSettings
     * and prepares the encryption key file. A failure in that last step is only logged, so
     * construction still completes.
     */
    public KeyManager(Context context) {
        this.context = context;

        // Sets the shared writer's retry interval before any key operation can use it.
        cipher.setRetryInterval(10);

        Logger.logError(KeyManager.class, "获取PinpadBinder");

        pinpadMode = TerminalSettings.getInstance().getPinpadMode();

        try {
            app.emv.KeyManager.ensureEncKey();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            Logger.logError(KeyManager.class, "创建Enc文件失败 " + msg);
        }

    }

    /**
     * Maps a work-key purpose and master key number to a device index: 6(m-1) plus 3 for purpose
     * 3, 1 for purpose 4 and 5 for purpose 6. For example purpose 6 with mkid 2 gives 11, and with
     * mkid 10 gives 59. Any other purpose, or an mkid outside 1 to chunkSize, returns -1, and
     * callers pass that on to the device as -1, or as 0 after adding 1.
     */
    private int computeKeyIndex(int purpose, int mkid) {
        Logger.logInfo(KeyManager.class, "getKeyIndex");
        int keyCode = -1;
        switch(purpose) {
            case 3:
                keyCode = this.keyCountLimit * (mkid - 1) + 3;
                break;
            case 4:
                keyCode = this.keyCountLimit * (mkid - 1) + 1;
                break;
            case 6:
                keyCode = this.keyCountLimit * (mkid - 1) + 5;
                break;
            default:
                Logger.logError(KeyManager.class, "工作密钥类型错误!");
                return -1;
        }

        // The bound is checked after the index is computed, so an mkid of 11 reaches this branch
        // with a computed value and still returns -1.
        if (mkid >= 1 && mkid <= this.chunkSize) {
            Logger.logInfo(KeyManager.class, "mkid:" + mkid + " keytype:" + purpose + " keyid:" + keyCode);
            return keyCode;
        } else {
            Logger.logError(KeyManager.class, "主密钥索引非法!");
            return -1;
        }
    }

    /**
     * Turns an area, key type and master key number into the number under which persisted key text
     * and owner lists are kept. Type 1 is stored per area, so the area itself is used. Every other
     * type uses (area-1)*1000+mkid; area 3 with mkid 7 gives 2007, leaving 1000 numbers per area.
     * Different types share these numbers, which is why every store call also takes the type.
     */
    private int buildKeyId(int area, int keyType, int mkid) {
        Logger.logInfo(KeyManager.class, "getKeyIndex");
        checkOneOf(keyType, "keyType", keyTypes);
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        int keyId = area;
        // The range checks above keep the result between 1 and 60000.
        if (keyType != 1) {
            keyId = (area - 1) * 1000 + mkid;
        }

        Logger.logInfo(KeyManager.class, "keyid:" + keyId);
        return keyId;
    }

    /**
     * Writes a master key at index mkid through writeTmkKeyLogged and reports the outcome to the
     * security service: SysSetWriteKeyResult(0) on success, 2 on failure, with exceptions from
     * that report ignored. The index check admits 0 to chunkSize. A kcv must decode to at least
     * four bytes.
     */
    private boolean loadMainKey2(int mkid, String key, String kcv) {
        // checked exceptions are passed on without being declared
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");
            if(key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            // 0 passes this bound as well as 1 to 10.
            if(mkid < 0 || mkid > this.chunkSize) {
                throw new Exception(
                        I18n.getInstance().localize("主密钥索引超限[1-" + this.chunkSize + "]:" + mkid,
                                "Master key index overlimit [1-" + this.chunkSize + "]:" + mkid));

            }

            int i = key.length();
            int i2 = key.length()%2;
            byte[] outkey2 = new byte[i/2 + i2];

            byte[] inkcv = null;
            byte[] kcvout = null;
            if(kcv != null) {
                inkcv = HexUtil.hexStringToBytes(kcv, kcv.length());
                kcvout = new byte[5];
                kcvout[0] = 4;
                System.arraycopy(inkcv, 0, kcvout, 1, 4);
            }

            byte[] outkey = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + mkid);
            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);
            if(inkcv != null) {
                String kcvhex = HexUtil.toHexString(inkcv, 0, inkcv.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + kcvhex);
            }

            // A non-zero status from the writer is reported as failure; success is only 0.
            if(this.cipher.writeTmkKeyLogged(outkey, mkid, outkey.length, kcvout) != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败");
                try {
                    this.securityManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                    ;
                }

                return false;
            } else {
                try {
                    this.securityManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                    ;
                }

                return true;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes a TLK to index 61 and, on success, persists its text as type 1 under mkid.
     * loadProtectKeyByArea passes the area number as mkid, which matches buildKeyId for type 1 and
     * the loadKeyString(area, 1) read in loadTlkOfArea. A null key returns false before
     * checkNotEmpty runs.
     */
    private boolean loadTlk(int mkid, String key) {
        Logger.logInfo(KeyManager.class, "loadTlk");
        if(key == null) {
            return false;
        } else {

            checkNotEmpty(key, "key");
            byte[] outkey = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDLtlk索引为:" + mkid);
            int ret = cipher.writeTmkKey(outkey, 61, outkey.length);
            if(ret != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败 " + ret);
                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                    ;
                }
                return false;
            } else {
                // The text is persisted only after the device accepted the key, so a failed write
                // leaves any earlier stored TLK untouched.
                app.emv.KeyManager.saveKeyString(mkid, 1, key);

                try {
                    securityManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                    ;
                }
                return true;
            }
        }
    }

    /**
     * SM4 version of loadTlk. It writes through writeTmkKeyDefault instead of writeTmkKey, with
     * the same index, persistence and result reporting.
     */
    private boolean loadTlkSM4(int mkid, String key) {
        Logger.logInfo(KeyManager.class, "loadTlkSM4");
        if(key == null) {
            return false;
        } else {

            checkNotEmpty(key, "key");
            byte[] outkey = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDLtlk索引为:" + mkid);
            int ret = cipher.writeTmkKeyDefault(outkey, 61, outkey.length);
            if(ret != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败 " + ret);
                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                    ;
                }
                return false;
            } else {
                app.emv.KeyManager.saveKeyString(mkid, 1, key);

                try {
                    securityManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                    ;
                }
                return true;
            }
        }
    }

    /**
     * Hex front end for computeMacBytes. An odd-length string gets a trailing '0', so "ABC" is
     * read as bytes AB C0.
     */
    private byte[] computeMacHex(String data, int mkid) throws Exception {
        int ret = data.length() % 2;
        if(ret != 0) {
            int length = data.length();
            Logger.logInfo(KeyManager.class, "传入计算macSM4的数据长度为 " + length + "非整数，需要补齐");
            StringBuilder builder = new StringBuilder(data);
            builder.append('0');
            data = builder.toString();
        }

        byte[] bytesData = HexUtil.hexStringToBytes(data, data.length());
        return this.computeMacBytes(bytesData, mkid);
    }

    /**
     * MAC over 16-byte blocks, used by calcMACSM4ByArea in mode 3. It XORs all blocks together,
     * the last one zero-padded, and takes the 32-character hex text of the result as ASCII bytes.
     * Those first 16 bytes are encrypted with key index mkid, the result is XORed with the last
     * 16, and that is encrypted again. The first 8 characters of the final hex string are returned
     * as bytes. Example: 20 input bytes form two blocks, the second holding bytes 16 to 19
     * followed by 12 zeros.
     */
    private byte[] computeMacBytes(byte[] bytesData, int mkid) throws Exception {
        String bytesString = HexUtil.toHexString(bytesData, 0, bytesData.length);

        Logger.logInfo(KeyManager.class, "唯一标识计算数据bytes " + " " + bytesString);

        // Ceiling division: 16 bytes give one block and 17 give two. Empty data gives no blocks
        // and leaves strData2 null when it reaches BlockCipherUtil.toHex.
        int ret2 = (bytesData.length + 16 - 1) / 16;
        int ret3 = 0;
        byte[] strData2 = null;

        for(int i = 0; i < ret2; ++i) {
            byte[] src = new byte[16];
            if(i != ret2 - 1) {
                System.arraycopy(bytesData, ret3, src, 0, 16);
                ret3 += 16;
            } else {
                // The last block receives the remaining 1 to 16 bytes; the rest of src stays zero.
                System.arraycopy(bytesData, ret3, src, 0, bytesData.length - ret3);
            }

            if(i != 0) {
                strData2 = BlockCipherUtil.xor(strData2, src);
            } else {
                strData2 = src;
            }
        }
        System.out.println("TM2--edate:" + BlockCipherUtil.toHex(strData2));
        // hexBytes holds the ASCII characters of the hex text, not binary, so the encryption below
        // works on character codes.
        byte[] hexBytes = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(strData2, 0, 16)).getBytes();
        System.out.println("TM2:" + BlockCipherUtil.toHex(hexBytes));
        String block = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(hexBytes, 0, 16));
        System.out.println("TM3:" + block);
        // mkid is used here as a device key index. calcMACSM4ByArea passes 63, where
        // loadTakAreaSM4 placed the MAC key.
        String das = encryptDataByindex(mkid, block);
        System.out.println("TM4--das:" + das);
        byte[] dasbyte = BlockCipherUtil.hexToBytes(das);
        System.out.println("TM4:" + BlockCipherUtil.toHex(dasbyte));
        // XOR with the second 16 characters of the hex text before the second encryption.
        dasbyte = BlockCipherUtil.xor(dasbyte, BlockCipherUtil.subBytes(hexBytes, 16, 32));
        das = encryptDataByindex(mkid, BlockCipherUtil.toHex(dasbyte));
        System.out.println("TM5:" + das);
        hexBytes = das.getBytes();
        return BlockCipherUtil.subBytes(hexBytes, 0, 8);
    }

    /**
     * Puts an area's MAC key into the device. It reloads the master key, then loads the stored
     * type-4 text as type 5 at index 63 and as type 4 at index 62. Area 0 returns false, a master
     * key that fails to load throws, and a missing MAC key entry returns false.
     */
    private boolean loadTakOfArea(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

        if (area == 0) {
            return false;
        } else if (!this.loadTmkOfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 4, mkid);
            String tak = app.emv.KeyManager.loadKeyString(keyid, 4);
            if (tak == null) {
                return false;
            }

            byte[] bytesDatas = HexUtil.hexStringToBytes(tak, tak.length());
            Logger.logInfo(KeyManager.class, "TAK = " + tak);
            // ret from this load is overwritten on the next line, so only the type-4 load decides
            // the result.
            boolean ret = this.LoadKey(2, 62, 5, 63, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            ret = this.LoadKey(2, 62, 4, 62, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * SM4 counterpart of loadTakOfArea. It uses the SM4 master key loader and LoadKeySM4 and has
     * no area-0 check.
     */
    private boolean loadTakAreaSM4(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

        if (!this.loadTmkSm4OfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 4, mkid);
            String tak = app.emv.KeyManager.loadKeyString(keyid, 4);
            if (tak == null) {
                return false;
            }

            byte[] bytesDatas = HexUtil.hexStringToBytes(tak, tak.length());
            Logger.logInfo(KeyManager.class, "TAK = " + tak);
            boolean ret = this.LoadKeySM4(2, 62, 5, 63, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            ret = this.LoadKeySM4(2, 62, 4, 62, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reports whether the device declares the keypad system feature. When the feature is absent
     * the logging treats the keypad as on-screen.
     */
    @JavascriptInterface
    private boolean judgePhysicalKeyBoard() {
        Logger.logInfo(KeyManager.class, "judgePhysicalKeyBoard1");
        PackageManager packageManager = this.context.getPackageManager();
        Logger.logInfo(KeyManager.class, "judgePhysicalKeyBoard2");
        if (packageManager.hasSystemFeature("com.pos.service.keypad")) {
            Logger.logInfo(KeyManager.class, "judgePhysicalKeyBoard--physical");
            return true;
        } else {
            Logger.logInfo(KeyManager.class, "judgePhysicalKeyBoard--virtual");
            return false;
        }
    }

    /**
     * Same flow as loadTakOfArea for the track key: the stored type-6 text is loaded as type 5 at
     * index 63 and as type 6 at index 62, after the master key reload.
     */
    private boolean loadTekArea(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

        if (area == 0) {
            return false;
        } else if (!this.loadTmkOfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 6, mkid);
            String tek = app.emv.KeyManager.loadKeyString(keyid, 6);
            if (tek == null) {
                return false;
            }

            byte[] bytesDatas = HexUtil.hexStringToBytes(tek, tek.length());
            Logger.logInfo(KeyManager.class, "TEK = " + tek);
            boolean ret = this.LoadKey(2, 62, 5, 63, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            ret = this.LoadKey(2, 62, 6, 62, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * SM4 counterpart of loadTekArea, without the area-0 check.
     */
    private boolean loadTekAreaSM4(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

        if (!this.loadTmkSm4OfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 6, mkid);
            String tek = app.emv.KeyManager.loadKeyString(keyid, 6);
            if (tek == null) {
                return false;
            }

            byte[] bytesDatas = HexUtil.hexStringToBytes(tek, tek.length());
            Logger.logInfo(KeyManager.class, "TEK = " + tek);
            boolean ret = this.LoadKeySM4(2, 62, 5, 63, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            ret = this.LoadKeySM4(2, 62, 6, 62, bytesDatas.length, bytesDatas, 0,
                    new byte[5]);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Loads a run of 54-character records, each choosing its writer by its first two characters:
     * "97" the PIN key writer, "98" the MAC key writer and "99" the track key writer, all at key
     * index 1 with 16 key bytes and 8 check bytes. It returns false on the first non-zero status.
     * A 108-character input loads two records; 110 characters loads both and then returns false,
     * because only 2 characters remain.
     */
    @JavascriptInterface
    private boolean loadKey(String keyData) {
        checkReady();
        // Shorter input returns false before anything is written.
        if (keyData.length() < 54) {
            return false;
        }
        Logger.logInfo(KeyManager.class, "需要载入的密钥数据为 :" + keyData);
        String remaining = keyData;
        int offset = 0;
        int ret = 0;
        // each record is 54 characters: key data at +4 (32 chars), check value at +38 (16 chars)
        while (offset < keyData.length()) {
            if (keyData.length() - offset < 54) {
                return false;
            }
            // Characters 2–3 and 36–37 of each record are not read.
            int dataStart = offset + 4;
            String strData = keyData.substring(dataStart, dataStart + 32);
            int chkStart = offset + 38;
            String strChk = keyData.substring(chkStart, chkStart + 16);
            byte[] dataBytes = HexUtil.hexStringToBytes(strData, strData.length());
            byte[] chkBytes = HexUtil.hexStringToBytes(strChk, strChk.length());
            Logger.logInfo(KeyManager.class, "strData :" + strData);
            Logger.logInfo(KeyManager.class, "strChk :" + strChk);
            // A record whose prefix is none of 97, 98 or 99 leaves ret at the previous value,
            // which is 0 because any non-zero status already returned, so such a record is
            // skipped.
            if (remaining.startsWith("97")) {
                Logger.logInfo(KeyManager.class, " 准备载入97密钥");
                ret = cipher.writeTpkKey(1, dataBytes, 16, chkBytes);
                Logger.logInfo(KeyManager.class, " iRet97>>>>>>>>>" + ret);
            }
            if (remaining.startsWith("98")) {
                Logger.logInfo(KeyManager.class, " 准备载入98密钥");
                ret = cipher.writeTakKeyWithKcv(1, dataBytes, 16, chkBytes);
                Logger.logInfo(KeyManager.class, "iRet98>>>>>>>>>" + ret);
            }
            if (remaining.startsWith("99")) {
                Logger.logInfo(KeyManager.class, " 准备载入99密钥");
                ret = cipher.writeTrackKey(1, dataBytes, 16, chkBytes);
                Logger.logInfo(KeyManager.class, "iRet99>>>>>>>>>" + ret);
            }
            if (ret != 0) {
                return false;
            }
            offset += 54;
            // remaining always starts at the current record, so the prefix tests on the next pass
            // see that record's first two characters.
            remaining = keyData.substring(offset, keyData.length());
        }
        return true;
    }

    /**
     * Area-0 protect key. It is loaded in clear as type 2 at index 64 with a zeroed check buffer,
     * and the result is true when LoadKeyI returns 0. A null key gives false rather than an
     * exception.
     */
    @JavascriptInterface
    private boolean loadProtectKeyNew2(String key) {
        Logger.logInfo(KeyManager.class, "loadProtectKeyNew");
        if (key == null) {
            return false;
        }
        byte[] keyBytes = HexUtil.hexStringToBytes(key, key.length());
        int ret = LoadKeyI(0, 0, 2, 64, keyBytes.length, keyBytes, 0, null);
        Logger.logError(KeyManager.class, "loadProtectKeyNewTMK [ret] = " + ret);
        return ret == 0;
    }

    /**
     * Loads a work key of keyType at keyId under master key tmkId. With a kcv, the 0x04-prefixed
     * 5-byte buffer is passed with flag 1; without one, flag 0 and the null kcv are passed.
     * Success is a zero status.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkId, int keyType, int keyId, byte[] keyValue, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadWorkKeyBytes tmkid = " + tmkId + " keytype = " + keyType + " keyid = " + keyId);
        checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));
        }
        byte[] kcvBuf = new byte[5];
        int ret;
        if (kcv != null) {
            kcvBuf[0] = 4;
            System.arraycopy(kcv, 0, kcvBuf, 1, 4);
            String keyHex = BcdUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[bufIn]:" + keyHex);
            String kcvHex = BcdUtil.bytesToHex(kcvBuf, 5);
            Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[bufchk]:" + kcvHex);
            ret = cipher.writeKeyWithOptionalKcv(keyType, keyId, tmkId, keyValue, 1, kcvBuf);
        } else {
            String keyHex = BcdUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[bufIn]:" + keyHex);
            ret = cipher.writeKeyWithOptionalKcv(keyType, keyId, tmkId, keyValue, 0, kcv);
        }
        Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[iRet]:" + ret);
        return ret == 0;
    }

    /**
     * Reloads the area's TLK, stored by loadTlk as type 1 under the area number, into index 61 in
     * clear. Area 0, or an area with no stored TLK, gives false.
     */
    private boolean loadTlkOfArea(int area) {
        Logger.logInfo(KeyManager.class, "LoadTlkOfArea [area] = " + area);
        if (area == 0) {
            return false;
        }
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        String tlk = app.emv.KeyManager.loadKeyString(area, 1);
        if (tlk != null) {
            byte[] tlkBytes = HexUtil.hexStringToBytes(tlk, tlk.length());
            // The TLK is loaded with source 0/0, the clear form, so it needs no other key in the
            // device first.
            if (LoadKey(0, 0, 2, 61, tlkBytes.length, tlkBytes, 0, new byte[5])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pads odd-length hex with a trailing '0' and runs the keyType-3 software MAC in mac(byte[]).
     */
    @JavascriptInterface
    private byte[] mac(String data) throws Exception {
        if (data.length() % 2 != 0) {
            int length = data.length();
            Logger.logInfo(KeyManager.class, "传入计算mac的数据长度为 " + length + "非整数，需要补齐");
            data = new StringBuilder(data).append('0').toString();
        }
        Logger.logInfo(KeyManager.class, "传入计算mac的数据为 " + data);
        return mac(HexUtil.hexStringToBytes(data, data.length()));
    }

    /**
     * SM4 version of loadTlkOfArea, loading through LoadKeySM4. There is no area-0 early return.
     */
    private boolean loadTlkSm4OfArea(int area) {
        Logger.logInfo(KeyManager.class, "LoadTlkOfArea [area] = " + area);
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        String tlk = app.emv.KeyManager.loadKeyString(area, 1);
        if (tlk != null) {
            byte[] tlkBytes = HexUtil.hexStringToBytes(tlk, tlk.length());
            if (LoadKeySM4(0, 0, 2, 61, tlkBytes.length, tlkBytes, 0, new byte[5])) {
                return true;
            }
        }
        return false;
    }

    // Accepted key type values

    /**
     * 加/解密处理类
     */






    @JavascriptInterface

    public boolean addKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        // Adds ownerPackName to the key's owner list, creating a new list when none is stored. A
        // name already present is not added twice. The result is saveOwnerList's, so true means
        // the list was written whether or not it changed.
        checkNotNull(ownerPackName, "ownerPackName");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        checkOneOf(keyType, "keyType", keyTypes);
        List<Object> ownerList = app.emv.KeyManager.readOwnerList(buildKeyId(area, keyType, mkid), keyType);
        if (ownerList != null) {
            if (!ownerList.contains(ownerPackName)) {
                ownerList.add(ownerPackName);
            }
        } else {
            ownerList = new ArrayList<>();
            ownerList.add(ownerPackName);
        }
        return app.emv.KeyManager.saveOwnerList(buildKeyId(area, keyType, mkid), keyType, ownerList);
    }


    /**
     * MAC with fixed keys. Mode 3 runs the software scheme in mac(String), which encrypts with
     * keyType 3 (device index 11). Modes 0 to 2 go to calculateMac with key index 2, and the first
     * 8 of its 16 output bytes are returned as hex. Any other mode throws before any work.
     */
    @JavascriptInterface
    public String calcMAC(String data, int mac_mode) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));
        }
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            throw new Exception(I18n.getInstance().localize("MAC加密模式错误", "MAC encryption mode error"));
        }
        // Mode 3 returns the software MAC's 8 bytes, which are already hex characters, so the hex
        // string returned is 16 characters long.
        if (mac_mode == 3) {
            byte[] macout = mac(data);
            Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + HexUtil.toSpacedHex(macout, macout.length));
            return HexUtil.toHexString(macout, 0, macout.length);
        }
        byte[] mackey = new byte[16];
        byte[] macbyte = new byte[8];
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] buf = data.getBytes();

        byte[] decryBuf = BcdUtil.hexToBytes(buf, 0, buf.length, false);
        // Key index 2 is fixed; the mode value is passed straight to the device.
        cipher.calculateMac(2, decryBuf.length, decryBuf, mackey, mac_mode);
        System.arraycopy(mackey, 0, macbyte, 0, 8);
        Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + HexUtil.toSpacedHex(macbyte, macbyte.length));
        return HexUtil.toHexString(macbyte, 0, macbyte.length);
    }

    /**
     * Area MAC. Area 0 goes to calcMACNew with mkid as the key id. Otherwise the caller must own
     * the type-4 key, loadTakOfArea reloads the master and MAC keys, mode 3 runs mac(data, 63),
     * and modes 0 to 2 use calculateMac at index 62. In mode 3 an exception gives null, whereas a
     * failed owner check or MAC key reload throws.
     */
    @JavascriptInterface
    public String calcMACByArea(int area, int mkid, String data, int mac_mode) throws Exception {
        if (area == 0) {
            return calcMACNew(mkid, data, mac_mode);

        }
        checkNotNull(data, "data");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            Logger.logException(KeyManager.class, new Exception("MAC加密模式错误"));
            throw new Exception(I18n.getInstance().localize("MAC加密模式错误", "MAC encryption mode error"));
        }
        // The ownership check runs before any key is reloaded, so a refused caller leaves the
        // device slots as they were.
        if (!OwnerPermission(area, mkid, 4)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!loadTakOfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TAK失败", "Failed to load TAK"));
        }
        // The software MAC uses index 63, where loadTakOfArea put its type-5 copy of the MAC key.
        if (mac_mode == 3) {
            try {
                byte[] macout = mac(data, 63);
                return HexUtil.toHexString(macout, 0, macout.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] mackey = new byte[16];
        byte[] macbyte = new byte[8];
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] buf = data.getBytes();

        byte[] decryBuf = BcdUtil.hexToBytes(buf, 0, buf.length, false);
        cipher.calculateMac(62, decryBuf.length, decryBuf, mackey, mac_mode);
        System.arraycopy(mackey, 0, macbyte, 0, 8);
        Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + HexUtil.toSpacedHex(macbyte, macbyte.length));
        return HexUtil.toHexString(macbyte, 0, macbyte.length);
    }

    /**
     * MAC with the New layout. Modes 0 to 2 use computeKeyIndex(4, keyid) and mode 3 one index
     * higher, so keyid 1 gives index 1 for calculateMac and 2 for the software MAC. A keyid
     * outside 1 to 10 makes computeKeyIndex return -1, which reaches the device as -1, or as 0 in
     * mode 3.
     */
    @JavascriptInterface
    public String calcMACNew(int keyid, String data, int mac_mode) throws Exception {
        checkReady();
        checkNotNull(data, "data");
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            throw new Exception(I18n.getInstance().localize("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (mac_mode == 3) {
            try {
                // Exceptions from the software MAC are printed and turned into a null result
                // rather than thrown.
                byte[] macout = mac(data, computeKeyIndex(4, keyid) + 1);
                return HexUtil.toHexString(macout, 0, macout.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] mackey = new byte[16];
        byte[] macbyte = new byte[8];
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] buf = data.getBytes();

        byte[] decryBuf = BcdUtil.hexToBytes(buf, 0, buf.length, false);
        cipher.calculateMac(computeKeyIndex(4, keyid), decryBuf.length, decryBuf, mackey, mac_mode);
        System.arraycopy(mackey, 0, macbyte, 0, 8);
        Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + HexUtil.toSpacedHex(macbyte, macbyte.length));
        return HexUtil.toHexString(macbyte, 0, macbyte.length);
    }

    /**
     * SM4 area MAC, with no area-0 branch. After the owner check and loadTakAreaSM4, mode 3 uses
     * the 16-byte-block computeMacHex with index 63, and modes 0 to 2 use calculateMac at index
     * 62.
     */
    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int keyid, String data, int mac_mode) throws Exception {

        checkNotNull(data, "data");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(keyid, "mkid", 1);
        checkMax(keyid, "mkid", 1000);
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            Logger.logException(KeyManager.class, new Exception("MAC加密模式错误"));
            throw new Exception(I18n.getInstance().localize("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (!OwnerPermission(area, keyid, 4)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!loadTakAreaSM4(area, keyid)) {
            throw new Exception(I18n.getInstance().localize("载入TAK失败", "Failed to load TAK"));
        }
        if (mac_mode == 3) {
            try {
                // 63 is passed where computeMacBytes expects a device key index.
                byte[] macout = computeMacHex(data, 63);
                return HexUtil.toHexString(macout, 0, macout.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] mackey = new byte[16];
        byte[] macbyte = new byte[8];
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] buf = data.getBytes();

        byte[] decryBuf = BcdUtil.hexToBytes(buf, 0, buf.length, false);
        cipher.calculateMac(62, decryBuf.length, decryBuf, mackey, mac_mode);
        System.arraycopy(mackey, 0, macbyte, 0, 8);
        Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + HexUtil.toSpacedHex(macbyte, macbyte.length));
        return HexUtil.toHexString(macbyte, 0, macbyte.length);
    }

    /**
     * Decrypts hex data with a fixed key chosen by keyType: 2 uses index 6, 3 index 11, 4 index 9
     * and 5 index 12. The final calculateDes argument is 0 here, where encryptData passes 1.
     * keyType 1 is refused and any other value throws. The output has the same byte length as the
     * input.
     */
    @JavascriptInterface
    public String decryptData(int keyType, String data) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().localize("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used to decrypt"));
            case 2:
                cipher.calculateDes(6, bcdData.length, bcdData, decryData, 0);
                break;
            case 3:
                cipher.calculateDes(11, bcdData.length, bcdData, decryData, 0);
                break;
            case 4:
                cipher.calculateDes(9, bcdData.length, bcdData, decryData, 0);
                break;
            case 5:
                cipher.calculateDes(12, bcdData.length, bcdData, decryData, 0);
                break;
            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * Area decryption. Area 0 goes to decryptDataNew. keyType 3 reloads the MAC key and 2 the
     * track key, after which index 63 decrypts. A failed reload returns null, whereas
     * decryptDataSM4ByArea throws in that case.
     */
    @JavascriptInterface
    public String decryptDataByArea(int area, int keyid, int keyType, String data) throws Exception {
        if (area == 0) {
            return decryptDataNew(keyid, keyType, data);
        }
        checkNotNull(data, "data");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(keyid, "mkid", 1);
        checkMax(keyid, "mkid", 1000);
        // keyType 1 maps to stored type 3 for this check; if the caller owns that key, the switch
        // below still refuses it.
        if (!OwnerPermission(area, keyid, ownerKeyType(keyType))) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().localize("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            case 3:
                // Each case reloads its key into index 63 immediately before the calculation, so
                // the result does not depend on what a previous call left there.
                if (loadTakOfArea(area, keyid)) {
                    cipher.calculateDes(63, bcdData.length, bcdData, decryData, 0);
                } else {
                    return null;
                }
                break;
            case 2:
                if (loadTekArea(area, keyid)) {
                    cipher.calculateDes(63, bcdData.length, bcdData, decryData, 0);
                } else {
                    return null;
                }
                break;

            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * Decrypts with a caller-given device index and no range check; encryptDataByindex is its
     * counterpart.
     */
    @JavascriptInterface
    public String decryptDataByindex(int index, String data) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] decryData = new byte[bcdData.length];
        cipher.calculateDes(index, bcdData.length, bcdData, decryData, 0);
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * New-layout decryption. keyType 2 uses computeKeyIndex(6, keyid)+1 and 3 uses
     * computeKeyIndex(4, keyid)+1, so keyid 1 gives 6 and 2; keyType 1 is refused.
     */
    @JavascriptInterface
    public String decryptDataNew(int keyid, int keyType, String data) throws Exception {
        checkReady();

        checkNotNull(data, "data");
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().localize("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            case 2:
                cipher.calculateDes(computeKeyIndex(6, keyid) + 1, bcdData.length, bcdData, decryData, 0);
                break;
            case 3:
                cipher.calculateDes(computeKeyIndex(4, keyid) + 1, bcdData.length, bcdData, decryData, 0);
                break;

            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * Decrypts with device index keyid directly, through the same calculateDes call that the DES
     * paths use.
     */
    @JavascriptInterface
    public String decryptDataSM4(int keyid, String data) {
        checkReady();

        checkNotNull(data, "data");

        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] decryData = new byte[bcdData.length];
        cipher.calculateDes(keyid, bcdData.length, bcdData, decryData, 0);
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * SM4 area decryption, with no area-0 branch. keyType 3 reloads the MAC key and 2 the track
     * key through the SM4 loaders, then index 63 decrypts. A failed reload throws.
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int keyid, int keyType, String data) throws Exception {

        checkNotNull(data, "data");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(keyid, "mkid", 1);
        checkMax(keyid, "mkid", 1000);
        if (!OwnerPermission(area, keyid, ownerKeyType(keyType))) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().localize("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            case 3:
                if (loadTakAreaSM4(area, keyid)) {
                    cipher.calculateDes(63, bcdData.length, bcdData, decryData, 0);
                } else {
                    throw new Exception(I18n.getInstance().localize("载入tak失败", "Failed to load tak"));
                }
                break;
            case 2:
                if (loadTekAreaSM4(area, keyid)) {
                    cipher.calculateDes(63, bcdData.length, bcdData, decryData, 0);
                } else {
                    throw new Exception(I18n.getInstance().localize("载入tek失败", "Failed to load tek"));
                }
                break;

            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * Removes ownerPackName and rewrites the list when one is stored, and returns true whether or
     * not anything was removed or saved. An emptied list is saved empty, and OwnerPermission
     * treats an empty list the same as no list.
     */
    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        checkNotNull(ownerPackName, "ownerPackName");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        checkOneOf(keyType,
                "keyType", keyTypes);
        List<Object> ownerList = app.emv.KeyManager.readOwnerList(buildKeyId(area, keyType, mkid), keyType);
        if (ownerList != null) {
            Logger.logError(KeyManager.class, "删除之前的owner " + ownerList.toString());
            // Removing a name that is not present leaves the list unchanged, but it is still
            // saved.
            ownerList.remove(ownerPackName);
            Logger.logError(KeyManager.class, "删除之后的owner " + ownerList.toString());
            app.emv.KeyManager.saveOwnerList(buildKeyId(area, keyType, mkid), keyType, ownerList);
        }
        return true;
    }

    /**
     * Encrypts with a fixed key chosen by keyType: 1 uses index 10, 2 index 6, 3 index 11, 4 index
     * 9 and 5 index 12. mac(byte[]) uses keyType 3, and loadMainKeyWithKcv uses keyType 5 to
     * compute its check value.
     */
    @JavascriptInterface
    public String encryptData(int keyType, String data) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                cipher.calculateDes(10, bcdData.length, bcdData, decryData, 1);
                break;
            case 2:
                cipher.calculateDes(6, bcdData.length, bcdData, decryData, 1);
                break;
            case 3:
                cipher.calculateDes(11, bcdData.length, bcdData, decryData, 1);
                break;
            case 4:
                cipher.calculateDes(9, bcdData.length, bcdData, decryData, 1);
                break;
            case 5:
                cipher.calculateDes(12, bcdData.length, bcdData, decryData, 1);
                break;
            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));
        }
        String dataStr = HexUtil.toSpacedHex(decryData, decryData.length);
        Logger.logInfo(KeyManager.class, "加密后的数据:" + dataStr);
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    /**
     * 加密计算数据
     *
     * @param area    管理id, 为0时使用新的密钥区 range:1...60
     * @param keyId   密钥索引 range:1...1000
     * @param keyType 密钥类型 range:(1...3)
     *                1 pin
     *                2 磁道信息
     *                3 mac
     * @param data    传入待加密的data
     */
    @JavascriptInterface
    public String encryptDataByArea(int area, int keyId, int keyType, String data) throws Exception {
        if (area == 0) {// 新的密钥区
            return encryptDataNew(keyId, keyType, data);
        }

        // Past this point the area and index checks apply, and the owner check maps caller types
        // 1, 2 and 3 to stored types 3, 6 and 4 before any key is reloaded.
        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(keyId, "mkid", 1);
        checkMax(keyId, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, keyId, ownerKeyType(keyType))) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];

        // Each case reloads its key into index 63 first: 1 the PIN key through loadTpkOfArea, 2
        // the track key, 3 the MAC key. A failed reload returns null, and any other keyType
        // throws.
        switch (keyType) {
            case 1:
                if (!loadTpkOfArea(area, keyId)) {// 加载PIN
                    return null;
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            case 2:
                if (!loadTekArea(area, keyId)) {
                    return null;
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            case 3:
                if (!loadTakOfArea(area, keyId)) {
                    return null;
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));

        }

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * 按密钥索引加密数据
     */
    @JavascriptInterface
    public String encryptDataByindex(int index, String data) throws Exception {
        // Called by mac(byte[], int) and computeMacBytes with a device index. Unlike the other
        // encryptors it does not call checkReady, and its null message is not localized.
        if (data == null) {
            throw new Exception("data不可为null");
        }

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];

        cipher.calculateDes(index, bcdData.length, bcdData, encodeData, 1);

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * 新密钥区的数据加密
     */
    @JavascriptInterface
    public String encryptDataNew(int index, int keyType, String data) throws Exception {
        // New-layout encryption. keyType 1 uses computeKeyIndex(3)+1, 2 uses computeKeyIndex(6)+1
        // and 3 uses computeKeyIndex(4)+1; for index 2 these are 10, 12 and 8.
        checkReady();
        checkNotNull(data, "data");

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];


        switch (keyType) {
            case 1:
                // For an index outside 1 to 10, tpk is -1 and index 0 reaches the device.
                int tpk = computeKeyIndex(3, index);
                cipher.calculateDes(tpk + 1, bcdData.length, bcdData, encodeData, 1);
                break;
            case 2:
                int tek = computeKeyIndex(6, index);
                cipher.calculateDes(tek + 1, bcdData.length, bcdData, encodeData, 1);
                break;
            case 3:
                int tak = computeKeyIndex(4, index);
                cipher.calculateDes(tak + 1, bcdData.length, bcdData, encodeData, 1);
                break;
            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));
        }

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * SM4密文数据加密
     */
    @JavascriptInterface
    public String encryptDataSM4(int index, String data) {
        // Encrypts with device index index directly, with no mapping or range check.
        checkReady();
        checkNotNull(data, "data");

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] encodeData = new byte[bcdData.length];
        cipher.calculateDes(index, bcdData.length, bcdData, encodeData, 1);
        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));
        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * SM4密文数据加密
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int mkid, int keyType, String data) throws Exception {
        // SM4 area encryption. It works like encryptDataByArea without the area-0 branch, and a
        // failed key reload throws instead of returning null.
        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];


        // Each case reloads its key through the SM4 loaders into index 63 before encrypting.
        switch (keyType) {
            case 1:
                if (!loadTpkSm4OfArea(area, mkid)) {// 加载SM4的PIN
                    throw new Exception(I18n.getInstance().localize("载入tpk失败", "Load TPK failure"));
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            case 2:
                if (!loadTekAreaSM4(area, mkid)) {
                    throw new Exception(I18n.getInstance().localize("载入tek失败", "Failed to load tek"));
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            case 3:
                if (!loadTakAreaSM4(area, mkid)) {
                    throw new Exception(I18n.getInstance().localize("载入tak失败", "Failed to load tak"));
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            default:
                throw new Exception(I18n.getInstance().localize("keyType不存在", "KeyType does not exist"));

        }

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * 加密磁道数据
     */
    @JavascriptInterface
    public String encryptMagTrack(String data) throws Exception {
        // Formats track data and encrypts it with fixed index 6. '=' becomes 'D', the character
        // count is put in front, the text is padded with '0' to a multiple of 16 characters and
        // read as hex. Example: "1234=5678" becomes "91234D5678", then "91234D5678000000", which
        // is 8 bytes to encrypt.
        checkReady();

        if (data == null) {
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));
        }

        String TrackValue = new String(data);
        Logger.logInfo(KeyManager.class, "TrackValue = " + TrackValue);

        PedKeyWriter pedKeyWriter = new PedKeyWriter();
        String srcData = data;

        // The separator is replaced before the length is taken, so the count is of the replaced
        // text, which has the same length.
        srcData = srcData.replace('=', 'D');
        Logger.logInfo(KeyManager.class, "等号替换为D以后的数据srcData" + srcData);
        int len = srcData.length();

        // Lengths above 50 get a 4-digit zero-padded prefix, such as "0060" for 60. Shorter
        // lengths are written as is, one digit for 1–9 and two for 10–50.
        if (len > 50) {
            srcData = DataUtil.padLeftZeros(len + "", 4) + srcData;
        } else {
            srcData = len + srcData;
        }

        Logger.logInfo(KeyManager.class, "len:" + len);
        Logger.logInfo(KeyManager.class, "加长度以后的数据srcData" + srcData);
        // Pads to whole 8-byte blocks; a 17-character string grows to 32.
        if ((srcData.length() % 16) != 0) {
            int lentmp = srcData.length() % 16;
            srcData += "0000000000000000".substring(0, 16 - lentmp);
        }
        Logger.logInfo(KeyManager.class, "补0以后的数据srcData" + srcData);
        byte[] orginalData = srcData.getBytes();
        byte[] bcdData = new byte[srcData.length() / 2 + srcData.length() % 2];


        bcdData = HexUtil.hexStringToBytes(srcData, srcData.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] encodeData = new byte[bcdData.length];
        // Index 6 is the same key that loadTDKeyWithoutEncrypt writes and that encryptData uses
        // for keyType 2.
        pedKeyWriter.calculateDes(6, bcdData.length, bcdData, encodeData, 1);
        String encstr = new String(encodeData);
        Logger.logInfo(KeyManager.class, "磁道加密后的数据:" + encstr);

        Logger.logInfo(KeyManager.class, HexUtil.toSpacedHex(encodeData, encodeData.length));
        return HexUtil.toHexString(encodeData, 0, encodeData.length);

    }

    /**
     * 按区域加密磁道数据
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, String data) throws Exception {
        // Area track encryption. Area 0 goes to encryptMagTrackNew. Otherwise the caller must own
        // the stored track key (type 6), loadTekArea reloads it, and the same formatting as
        // encryptMagTrack is encrypted at index 63.
        if (area == 0) {//新区域
            return encryptMagTrackNew(mkid, data);
        }

        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, mkid, 6)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        // 载入TEK
        if (!loadTekArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TEK失败", "Failed to load TEK"));
        }

        String TrackValue = new String(data);
        Logger.logInfo(KeyManager.class, "TrackValue = " + TrackValue);

        PedKeyWriter pedKeyWriter = new PedKeyWriter();
        String srcData = data;

        srcData = srcData.replace('=', 'D');
        Logger.logInfo(KeyManager.class, "等号替换为D以后的数据srcData" + srcData);
        int len = srcData.length();

        if (len > 50) {
            srcData = DataUtil.padLeftZeros(len + "", 4) + srcData;
        } else {
            srcData = len + srcData;
        }

        Logger.logInfo(KeyManager.class, "len:" + len);
        Logger.logInfo(KeyManager.class, "加长度以后的数据srcData" + srcData);
        if ((srcData.length() % 16) != 0) {
            int lentmp = srcData.length() % 16;
            srcData += "0000000000000000".substring(0, 16 - lentmp);
        }
        Logger.logInfo(KeyManager.class, "补0以后的数据srcData" + srcData);
        byte[] orginalData = srcData.getBytes();
        byte[] bcdData = new byte[srcData.length() / 2 + srcData.length() % 2];


        bcdData = HexUtil.hexStringToBytes(srcData, srcData.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] encodeData = new byte[bcdData.length];
        // Index 63 holds the type-5 copy of the track key that loadTekArea has just loaded.
        pedKeyWriter.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
        String encstr = new String(encodeData);
        Logger.logInfo(KeyManager.class, "磁道加密后的数据:" + encstr);

        Logger.logInfo(KeyManager.class, HexUtil.toSpacedHex(encodeData, encodeData.length));
        return HexUtil.toHexString(encodeData, 0, encodeData.length);

    }

    /**
     * 新密钥区的磁道数据加密
     */
    @JavascriptInterface
    public String encryptMagTrackNew(int index, String data) {
        // New-layout track encryption. It uses the same formatting and encrypts at
        // computeKeyIndex(6, index) without the +1 that encryptDataNew adds, so index 1 gives 5.
        checkReady();
        checkNotNull(data, "data");

        String TrackValue = new String(data);
        Logger.logInfo(KeyManager.class, "TrackValue = " + TrackValue);

        PedKeyWriter pedKeyWriter = new PedKeyWriter();
        String srcData = data;

        srcData = srcData.replace('=', 'D');
        Logger.logInfo(KeyManager.class, "等号替换为D以后的数据srcData" + srcData);
        int len = srcData.length();

        if (len > 50) {
            srcData = DataUtil.padLeftZeros(len + "", 4) + srcData;
        } else {
            srcData = len + srcData;
        }

        Logger.logInfo(KeyManager.class, "len:" + len);
        Logger.logInfo(KeyManager.class, "加长度以后的数据srcData" + srcData);
        if ((srcData.length() % 16) != 0) {
            int lentmp = srcData.length() % 16;
            srcData += "0000000000000000".substring(0, 16 - lentmp);
        }
        Logger.logInfo(KeyManager.class, "补0以后的数据srcData" + srcData);
        byte[] orginalData = srcData.getBytes();
        byte[] bcdData = new byte[srcData.length() / 2 + srcData.length() % 2];


        bcdData = HexUtil.hexStringToBytes(srcData, srcData.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] encodeData = new byte[bcdData.length];
        // An index outside 1 to 10 makes the key index -1 here.
        pedKeyWriter.calculateDes(computeKeyIndex(6, index), bcdData.length, bcdData, encodeData, 1);
        String encstr = new String(encodeData);
        Logger.logInfo(KeyManager.class, "磁道加密后的数据:" + encstr);

        Logger.logInfo(KeyManager.class, HexUtil.toSpacedHex(encodeData, encodeData.length));
        return HexUtil.toHexString(encodeData, 0, encodeData.length);

    }

    /**
     * 按区域以SM4加密磁道数据
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area, int mkid, String data) throws Exception {
        // SM4 area track encryption, with no area-0 branch. After the owner check and
        // loadTekAreaSM4, the text is padded only to whole bytes, a 16-byte window of it is placed
        // in a 0xFF-filled buffer, and that buffer is encrypted at index 63. The result is always
        // 16 bytes regardless of input length.
        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, mkid, 6)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().localize("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        // 载入TEK
        if (!loadTekAreaSM4(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TEK失败", "Failed to load TEK"));
        }

        String TrackValue = new String(data);
        Logger.logInfo(KeyManager.class, "TrackValue = " + TrackValue);

        PedKeyWriter pedKeyWriter = new PedKeyWriter();
        String srcData = data;

        srcData = srcData.replace('=', 'D');
        Logger.logInfo(KeyManager.class, "等号替换为D以后的数据srcData" + srcData);
        int len = srcData.length();

        // Only pads to whole bytes; unlike the DES variants there is no length prefix and no
        // padding to 8-byte blocks.
        if (len % 2 != 0) {
            srcData += "0";
            len += 1;
        }

        Logger.logInfo(KeyManager.class, "len:" + len);
        Logger.logInfo(KeyManager.class, "补0以后的数据srcData" + srcData);
        byte[] bcdData = HexUtil.hexStringToBytes(srcData, srcData.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] enc_data_src = new byte[16];
        // Positions the copy below does not reach stay 0xFF.
        HexUtil.fillBytes(enc_data_src, (byte) 0xFF, 16);

        // With 17 or more bytes, the 16 bytes ending just before the last byte are taken, so 20
        // bytes give bytes 3 to 18. Shorter data copies all but its last byte to the front, so 10
        // bytes fill positions 0 to 8. A single byte copies nothing, and empty data gives
        // arraycopy a negative length, which throws.
        if (bcdData.length >= 17) {
            System.arraycopy(bcdData, bcdData.length - 17, enc_data_src, 0, 16);
        } else {
            System.arraycopy(bcdData, 0, enc_data_src, 0, bcdData.length - 1);
        }

        byte[] encodeData = new byte[16];

        String str = HexUtil.toHexString(enc_data_src, 0, 16);
        Logger.logInfo(KeyManager.class, "enctrack " + str);

        pedKeyWriter.calculateDes(63, enc_data_src.length, enc_data_src, encodeData, 1);
        String encstr = HexUtil.toHexString(encodeData, 0, 16);
        Logger.logInfo(KeyManager.class, "enCodeTrack " + encstr);
        return HexUtil.toHexString(encodeData, 0, 16);
    }

    /**
     * 擦除密钥数据
     */
    @JavascriptInterface
    public boolean format() {
        // Erases the device keys and calls deleteAllPersistFiles. The result reflects only
        // eraseKeys; an exception from the file deletion is swallowed.
        int iRet = cipher.eraseKeys();
        try {
            app.emv.KeyManager.deleteAllPersistFiles();
        } catch (Exception e) {
        }
        if (iRet == 0) {//删除所有的密钥
            Logger.logInfo(KeyManager.class, "format() sucess");
            return true;
        } else {
            return false;
        }
    }


    /**
     * 获取随机数
     */
    @JavascriptInterface
    public String getRandom(int len) {
        // Returns the first len random bytes as hex. len also bounds the conversion, so it must
        // not exceed the length of the buffer generateRandom returns.
        PosByteArray result = cipher.generateRandom(len);
        byte[] enctrack = result.buffer;
        String str = HexUtil.toHexString(enctrack, 0, enctrack.length);
        Log.d("AIDLPinpad", "获取随机数byte为：" + str);
        return HexUtil.toHexString(result.buffer, 0, len);
    }


    /**
     * 输入脱机密码
     */
    @JavascriptInterface
    public void inputOfflinePin(final byte[] pinLimit, int timeout) {
        // Starts offline plain-PIN entry. It resets the session flags, registers the listener,
        // joins pinLimit into a comma list (for example {4,6} gives "4,6") and calls
        // PedVerifyPlainPin with the first two arguments 0. The start code is only logged.
        securityManager.registerListener(eventListener);
        cancelled = false;
        pinAborted = false;
        isInputpin = false;

        String PinLen = "";
        for (int i = 0; i < pinLimit.length; i++) {
            PinLen += pinLimit[i];
            if (i < pinLimit.length - 1)
                PinLen += ',';
        }
        Logger.logInfo(KeyManager.class, "设置长度为  " + PinLen);
        Logger.logInfo(KeyManager.class, "卡槽为  " + 1);
        Logger.logInfo(KeyManager.class, "timeout " + timeout);
        int iRet = 0;
        // A negative timeout means 300 s. Values from 0 to 1000 are taken as seconds, so 60
        // becomes 60000 ms. Larger values are milliseconds, so 1000 means 1000 s but 1001 means
        // about 1 s.
        if (timeout < 0) {
            iRet = securityManager.PedVerifyPlainPin(0, 0, 300 * 1000, PinLen);
        } else {
            // 不超过1000的值按秒处理
            if (timeout <= 1000) {
                timeout = timeout * 1000;
            }
            iRet = securityManager.PedVerifyPlainPin(0, 0, timeout, PinLen);
        }
        Logger.logInfo(KeyManager.class, "PedVerifyPlainPin iRet = " + iRet);
    }

  @JavascriptInterface
  public void inputOnlinePin(String panBlock, byte[] arrPinLen)
  {
	// Starts online PIN entry with key index 1. It resets the session flags, opens a DataUtil
	// transaction that the listener's end paths close, registers the listener, and builds the
	// 24-byte PAN buffer: 16 ASCII digits followed by 8 zero bytes.
	Logger.logInfo(KeyManager.class, "\u8fdb\u5165inputOnlinePin");
  	Logger.logInfo(KeyManager.class, "panBlock\u4e3a " + panBlock);
  	this.checkReady();
    this.cancelled = false;
    this.pinAborted = false;
    this.isInputpin = false;
    DataUtil.startTransaction();
    this.securityManager.registerListener(this.eventListener);
    this.counter = 0;
    String str_len = "";
    for(int i=0; i<arrPinLen.length; i++){
    	str_len = str_len + arrPinLen[i];
    	if( i < arrPinLen.length -1){
    		str_len = str_len + ',';
    	}
    }
    Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + str_len);
    
    String str_pinpadmode = keyStore.aidStore.getPinpadMode();
    Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u5361\u53f7\u4e3a " + str_pinpadmode);
    
    // A null PAN becomes 16 zeros. A PAN shorter than 13 characters is left-padded with zeros to
    // 16 so that the substring below has 13 characters to work with; "12345" becomes
    // "0000000000012345".
    if (panBlock == null) {
    	panBlock = "0000000000000000";
    } else if (panBlock.length() < 13) {
    	String str_key = "%0" + (16 - panBlock.length()) + "d";
        str_key = String.format(str_key, 0);
        panBlock = str_key + panBlock;
    }
    // 12 digits before the last one, left-padded with zeros to 16
    String str_key = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
    // "1234567890123456" gives "456789012345", stored as "0000456789012345"; the padded
    // "0000000000012345" gives "000000001234".
    byte[] initData = new byte[24];
    int tmp = 16 - str_key.length();
    for (int i = 0; i < tmp; i++) {
      str_key = "0" + str_key;
    }
    System.arraycopy(str_key.getBytes(), 0, initData, 0, 16);
    System.arraycopy(new byte[8], 0, initData, 16, 8);
    
    // Key index 1 and a 60-second timeout are fixed. The PIN block arrives later through
    // onPedPinBlockRet.
    int iRet = this.securityManager.PedGetPinBlock(1, 1, 0, 60000, initData, str_len);
	Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);
  }

  /**
   * Area online PIN. Area 0 goes to inputOnlinePinNew. Otherwise the caller must own the PIN key
   * (type 3), loadTpkOfArea reloads it into index 62, and the PIN block request uses index 62.
   * Unlike inputOnlinePin it does not start a DataUtil transaction or reset counter. Checked
   * exceptions are passed on through rethrow.
   */
  @JavascriptInterface
  public void inputOnlinePinByArea(int areaId, int keyId, String panBlock, byte[] pinLens) {
    try {
      if (areaId == 0) {
          inputOnlinePinNew(keyId, panBlock, pinLens);
          return;
      }
      checkMin(areaId, "area", 1);
      checkMax(areaId, "area", 60);
      checkMin(keyId, "mkid", 1);
      checkMax(keyId, "mkid", 1000);
      if (!OwnerPermission(areaId, keyId, 3)) {
          Logger.logError(KeyManager.class, "\u7528\u6237\u975e\u6cd5\uff0c\u8bf7\u6dfb\u52a0owner\u5217\u8868");
          throw new Exception(I18n.getInstance().localize("\u7528\u6237\u975e\u6cd5\uff0c\u8bf7\u6dfb\u52a0owner\u5217\u8868", "User is illegal, please add owner list"));
      }

      if (!this.loadTpkOfArea(areaId, keyId)) {
          throw new Exception(I18n.getInstance().localize("\u8f7d\u5165TPK\u5931\u8d25", "Load TPK failure"));
      }
      Logger.logInfo(KeyManager.class, "\u8fdb\u5165inputOnlinePin");
      Logger.logInfo(KeyManager.class, "panBlock\u4e3a " + panBlock);
      this.cancelled = false;
      this.pinAborted = false;   
      this.isInputpin = false;
      this.securityManager.registerListener(this.eventListener);
      String str_len = "";
      for(int i=0; i<pinLens.length; i++){
          str_len = str_len + pinLens[i];
          if( i < pinLens.length -1){
              str_len = str_len + ',';
          }
      }
      Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + str_len);

      String str_pinpadmode = keyStore.aidStore.getPinpadMode();
      Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u5361\u53f7\u4e3a " + str_pinpadmode);

      if (panBlock == null) {
          panBlock = "0000000000000000";
      } else if (panBlock.length() < 13) {
          String str_key = "%0" + (16 - panBlock.length()) + "d";
          str_key = String.format(str_key, 0);
          panBlock = str_key + panBlock;
      }
      String str_key = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
      byte[] initData = new byte[24];
      int tmp = 16 - str_key.length();
      for (int i = 0; i < tmp; i++) {
          str_key = "0" + str_key;
      }
      System.arraycopy(str_key.getBytes(), 0, initData, 0, 16);
      System.arraycopy(new byte[8], 0, initData, 16, 8);
      Logger.logInfo(KeyManager.class, "pinkeyindex = " + 62);
      // Index 62 holds the type-3 copy of the PIN key that loadTpkOfArea has just loaded.
      int iRet = this.securityManager.PedGetPinBlock(1, 62, 0, 60000, initData, str_len);
      Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * New-layout online PIN. The PIN key index is computeKeyIndex(3, keyId) without a +1, so keyId 1
   * gives 3. There is no owner check or key reload.
   */
  @JavascriptInterface
  public void inputOnlinePinNew(int keyId, String panBlock, byte[] pinLens) {
      Logger.logInfo(KeyManager.class, "\u8fdb\u5165inputOnlinePin");
      Logger.logInfo(KeyManager.class, "panBlock\u4e3a " + panBlock);
      this.checkReady();
      this.cancelled = false;
      this.pinAborted = false;
      this.isInputpin = false;
      this.securityManager.registerListener(this.eventListener);
      String str_len = "";
      for(int i=0; i<pinLens.length; i++){
          str_len = str_len + pinLens[i];
          if( i < pinLens.length -1){
              str_len = str_len + ',';
          }
      }
      Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + str_len);

      String str_pinpadmode = keyStore.aidStore.getPinpadMode();
      Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u5361\u53f7\u4e3a " + str_pinpadmode);

      if (panBlock == null) {
          panBlock = "0000000000000000";
      } else if (panBlock.length() < 13) {
          String str_key = "%0" + (16 - panBlock.length()) + "d";
          str_key = String.format(str_key, 0);
          panBlock = str_key + panBlock;
      }
      String str_key = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
      byte[] initData = new byte[24];
      int tmp = 16 - str_key.length();
      for (int i = 0; i < tmp; i++) {
          str_key = "0" + str_key;
      }
      System.arraycopy(str_key.getBytes(), 0, initData, 0, 16);
      System.arraycopy(new byte[8], 0, initData, 16, 8);
      // A keyId outside 1 to 10 makes this -1, and -1 is passed to PedGetPinBlock as is.
      int pinkeyindex = computeKeyIndex(3, keyId);
      Logger.logInfo(KeyManager.class, "pinkeyindex = " + pinkeyindex);
      int iRet = this.securityManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, initData, str_len);
      Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);
  }

  /**
   * SM4 area online PIN. It works like inputOnlinePinByArea without the area-0 branch and reloads
   * the PIN key through loadTpkSm4OfArea before requesting the block at index 62.
   */
  @JavascriptInterface
  public void inputOnlinePinSM4ByArea(int areaId, int keyId, String panBlock, byte[] pinLens) {
    try {
      checkMin(areaId, "area", 1);
      checkMax(areaId, "area", 60);
      checkMin(keyId, "mkid", 1);
      checkMax(keyId, "mkid", 1000);
      if (!OwnerPermission(areaId, keyId, 3)) {
          Logger.logError(KeyManager.class, "\u7528\u6237\u975e\u6cd5\uff0c\u8bf7\u6dfb\u52a0owner\u5217\u8868");
          throw new Exception(I18n.getInstance().localize("\u7528\u6237\u975e\u6cd5\uff0c\u8bf7\u6dfb\u52a0owner\u5217\u8868", "User is illegal, please add owner list"));
      }

      if (!this.loadTpkSm4OfArea(areaId, keyId)) {
          throw new Exception(I18n.getInstance().localize("\u8f7d\u5165TPK\u5931\u8d25", "Load TPK failure"));
      }
      Logger.logInfo(KeyManager.class, "\u8fdb\u5165inputOnlinePinSM4ByArea");
      Logger.logInfo(KeyManager.class, "panBlock\u4e3a " + panBlock);
      this.cancelled = false;
      this.pinAborted = false;
      this.isInputpin = false;
      this.securityManager.registerListener(this.eventListener);
      String str_len = "";
      for(int i=0; i<pinLens.length; i++){
          str_len = str_len + pinLens[i];
          if( i < pinLens.length -1){
              str_len = str_len + ',';
          }
      }
      Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + str_len);

      String str_pinpadmode = keyStore.aidStore.getPinpadMode();
      Logger.logInfo(KeyManager.class, "\u8bbe\u7f6e\u5361\u53f7\u4e3a " + str_pinpadmode);

      if (panBlock == null) {
          panBlock = "0000000000000000";
      } else if (panBlock.length() < 13) {
          String str_key = "%0" + (16 - panBlock.length()) + "d";
          str_key = String.format(str_key, 0);
          panBlock = str_key + panBlock;
      }
      String str_key = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
      byte[] initData = new byte[24];
      int tmp = 16 - str_key.length();
      for (int i = 0; i < tmp; i++) {
          str_key = "0" + str_key;
      }
      System.arraycopy(str_key.getBytes(), 0, initData, 0, 16);
      System.arraycopy(new byte[8], 0, initData, 16, 8);
      Logger.logInfo(KeyManager.class, "pinkeyindex = " + 62);
      int iRet = this.securityManager.PedGetPinBlock(1, 62, 0, 60000, initData, str_len);
      Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Hex front end for loadMacKeyBytes. Odd-length key text throws, and a null mac is passed on as
   * null.
   */
  @JavascriptInterface
  public boolean loadMacKey(String data, String mac) throws Exception
  {
	Logger.logInfo(KeyManager.class, "loadWorkKey");
  	this.checkReady();
    if (data == null)
    {
      throw new Exception(
        I18n.getInstance().localize("keyValue\u4e0d\u80fd\u4e3anull", "KeyValue cannot be null"));
    }
    if (data.length() % 2 > 0)
    {
      throw new Exception(
        I18n.getInstance().localize("keyValue\u957f\u5ea6\u4e0d\u80fd\u88ab2\u6574\u9664", "The length of keyValue cannot be divisible by 2"));
    }
    if(mac != null){
        return loadMacKeyBytes(HexUtil.hexStringToBytes(data, data.length()), HexUtil.hexStringToBytes(mac, mac.length()));
    }else{
        return loadMacKeyBytes(HexUtil.hexStringToBytes(data, data.length()), null);
    }

  }

  /**
   * Area MAC key. Area 0 goes to loadMacKeyNew. Otherwise it reloads the master key and loads the
   * key as type 4 at index 62, with mode 1 and the check value when one is given, else mode 0. It
   * then adds the configured package as owner and persists the hex text under type 4 so that
   * loadTakOfArea can reload it. A master key that fails to load gives false.
   */
  @JavascriptInterface
  public boolean loadMacKeyByArea(int areaId, int keyId, String data, String mac) throws Exception {
      Logger.logInfo(KeyManager.class, "loadWorkKey");
      if (areaId == 0) {
          return this.loadMacKeyNew(keyId, data, mac);
      }
      byte[] bufIn = null;
      checkNotNull(data, "keyValue");
      if (data.length() % 2 > 0)
      {
          throw new Exception(
                  I18n.getInstance().localize("keyValue\u957f\u5ea6\u4e0d\u80fd\u88ab2\u6574\u9664", "The length of keyValue cannot be divisible by 2"));
      }

      checkMin(areaId, "area", 1);
      checkMax(areaId, "area", 60);
      checkMin(keyId, "mkid", 1);
      checkMax(keyId, "mkid", 1000);

      if (this.loadTmkOfArea(areaId, keyId)) {
          if (mac != null) {
              bufIn = HexUtil.hexStringToBytes(data, data.length());
              byte[] bufchk = HexUtil.hexStringToBytes(mac, mac.length());
              // mac is passed raw; LoadKey builds the 0x04-prefixed buffer from its first four
              // bytes.
              if (!this.LoadKey(2, 62, 4, 62, bufIn.length, bufIn, 1, bufchk)) {
                  return false;
              }
              addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.packageName);
              // The result is the save's result, so a device load that worked but was not
              // persisted still returns false.
              return  app.emv.KeyManager.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
          }

          bufIn = HexUtil.hexStringToBytes(data, data.length());
          if (!this.LoadKey(2, 62, 4, 62, bufIn.length, bufIn, 0, new byte[5])) {
              return false;
          }
          addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.packageName);
          return  app.emv.KeyManager.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
      }
      return false;
  }


  @JavascriptInterface
  public boolean loadMacKeyBytes(byte[] data, byte[] mac) throws Exception
  {
	// Writes a MAC key with writeTakKeyWithKcv at key index 1. The check buffer is 0x04 plus the
	// first four mac bytes, or null when mac is null.
	Logger.logInfo(KeyManager.class, "loadMacKeyBytes");
	byte[] bufIn = null;
	byte[] bufchk = null;
	String strbuf = "";
	int iRet = -1;
  	this.checkReady();
    if (data == null)
    {
      throw new Exception(
        I18n.getInstance().localize("keyValue\u4e0d\u53ef\u4e3anull", "KeyValue cannot be nul"));
    }

    bufIn = data;
    if(mac != null)
    {
        bufchk = new byte[5];
        bufchk[0] = (byte)4;
		System.arraycopy(mac, 0, bufchk, 1, 4);
        strbuf = HexUtil.toSpacedHex(bufIn, bufIn.length);
        Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + strbuf);
        strbuf = HexUtil.toSpacedHex(bufchk, bufchk.length);
        Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + strbuf);
        iRet = cipher.writeTakKeyWithKcv(1, bufIn, bufIn.length, bufchk);
    }
    else
    {
        strbuf = HexUtil.toSpacedHex(bufIn,  bufIn.length);
        Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + strbuf);
        iRet = cipher.writeTakKeyWithKcv(1, bufIn, bufIn.length, null);
    }

	Logger.logInfo(KeyManager.class, "loadWorkKey[iRet]:" + iRet);
    
    if(iRet != 0){
    	return false;
    }
    return true;
  }

  /**
   * New-layout MAC key. It writes under master key keyId at computeKeyIndex(4, keyId), so keyId 2
   * gives index 7.
   */
  @JavascriptInterface
  public boolean loadMacKeyBytesNew(int keyId, byte[] data, byte[] mac) throws Exception {
      Logger.logInfo(KeyManager.class, "loadMacKeyBytes");
      byte[] bufIn = null;
      byte[] bufchk = null;
      String strbuf = "";
      int iRet = -1;
      this.checkReady();
      if (data == null)
      {
          throw new Exception(
                  I18n.getInstance().localize("keyValue\u4e0d\u53ef\u4e3anull", "KeyValue cannot be null"));
      }

      bufIn = data;
      if(mac != null)
      {
          bufchk = new byte[5];
          bufchk[0] = (byte)4;
          System.arraycopy(mac, 0, bufchk, 1, 4);
          strbuf = HexUtil.toSpacedHex(bufIn, bufIn.length);
          Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + strbuf);
          strbuf = HexUtil.toSpacedHex(bufchk, bufchk.length);
          Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + strbuf);
          iRet = cipher.writeTakKey(keyId, computeKeyIndex(4, keyId), bufIn, bufIn.length, bufchk);

      }
      else
      {
          strbuf = HexUtil.toSpacedHex(bufIn,  bufIn.length);
          Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + strbuf);
          iRet = cipher.writeTakKey(keyId, computeKeyIndex(4, keyId), bufIn, bufIn.length, null);
      }

      Logger.logInfo(KeyManager.class, "loadWorkKey[iRet]:" + iRet);

      if(iRet != 0){
          return false;
      }
      return true;
  }

  @JavascriptInterface
  public boolean loadMacKeyBytesSM4New(int keyId, byte[] data, byte[] mac) {
      // SM4 New-layout MAC key, written through writeTakKeyIndexed at computeKeyIndex(4, keyId).
      Logger.logInfo(KeyManager.class, "loadMacKeyBytes");
      byte[] bufIn = null;
      byte[] bufchk = null;
      String strbuf = "";
      int iRet = -1;
      this.checkReady();
      checkNotNull(data, "keyValue");

      bufIn = data;
      if(mac != null)
      {
          bufchk = new byte[5];
          bufchk[0] = (byte)4;
          System.arraycopy(mac, 0, bufchk, 1, 4);
          strbuf = HexUtil.toSpacedHex(bufIn, bufIn.length);
          Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + strbuf);
          strbuf = HexUtil.toSpacedHex(bufchk, bufchk.length);
          Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + strbuf);
          iRet = cipher.writeTakKeyIndexed(keyId, computeKeyIndex(4, keyId), bufIn, bufIn.length, bufchk);

      }
      else
      {
          strbuf = HexUtil.toSpacedHex(bufIn,  bufIn.length);
          Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + strbuf);
          iRet = cipher.writeTakKeyIndexed(keyId, computeKeyIndex(4, keyId), bufIn, bufIn.length, null);
      }

      Logger.logInfo(KeyManager.class, "loadWorkKey[iRet]:" + iRet);

      if(iRet != 0){
          return false;
      }
      return true;
  }

  /**
   * Hex front end for loadMacKeyBytesNew, with the same null and odd-length checks as loadMacKey.
   */
  @JavascriptInterface
  public boolean loadMacKeyNew(int keyId, String data, String mac) throws Exception {
      Logger.logInfo(KeyManager.class, "loadWorkKey");
      this.checkReady();
      if (data == null)
      {
          throw new Exception(
                  I18n.getInstance().localize("keyValue\u4e0d\u53ef\u4e3anull", "KeyValue cannot be null"));
      }
      if (data.length() % 2 > 0)
      {
          throw new Exception(
                  I18n.getInstance().localize("keyValue\u957f\u5ea6\u4e0d\u80fd\u88ab2\u6574\u9664", "The length of keyValue cannot be divisible by 2"));
      }
      if(mac != null){

          return loadMacKeyBytesNew(keyId, HexUtil.hexStringToBytes(data, data.length()), HexUtil.hexStringToBytes(mac, mac.length()));

      }else{
          return loadMacKeyBytesNew(keyId, HexUtil.hexStringToBytes(data, data.length()), null);

      }
  }

  @JavascriptInterface
  public boolean loadMacKeyNotDecrpt(String data) throws Exception
  {
	// Writes a MAC key in clear through writeTakKeyDefault. Success here is a positive status,
	// whereas the other loaders treat 0 as success.
	Logger.logInfo(KeyManager.class, "loadWorkKey");
	byte[] bufIn = null;
	int iRet = -1;
  	this.checkReady();
    if (data == null)
    {
      throw new Exception(
        I18n.getInstance().localize("keyValue\u4e0d\u80fd\u4e3anull", "KeyValue cannot be null"));
    }
    if (data.length() % 2 > 0)
    {
      throw new Exception(
        I18n.getInstance().localize("keyValue\u957f\u5ea6\u4e0d\u80fd\u88ab2\u6574\u9664", "The length of keyValue cannot be divisible by 2"));
    }
    
    bufIn = HexUtil.hexStringToBytes(data,data.length());
    iRet = cipher.writeTakKeyDefault(bufIn, bufIn.length);

    if(iRet <= 0 ){
    	return false;
    }
    return true;
  }

  /**
   * SM4 version of loadMacKeyByArea, with no area-0 branch; it reloads the master key through
   * loadTmkSm4OfArea and loads with LoadKeySM4.
   */
  @JavascriptInterface
  public boolean loadMacKeySM4ByArea(int areaId, int keyId, String data, String mac) throws Exception {
      Logger.logInfo(KeyManager.class, "loadWorkKey");
      byte[] bufIn = null;
      checkNotNull(data, "keyValue");
      if (data.length() % 2 > 0) {
          throw new Exception(I18n.getInstance().localize("keyValue\u957f\u5ea6\u4e0d\u80fd\u88ab2\u6574\u9664", "The length of keyValue cannot be divisible by 2"));
      }
      checkMin(areaId, "area", 1);
      checkMax(areaId, "area", 60);
      checkMin(keyId, "mkid", 1);
      checkMax(keyId, "mkid", 1000);
      if (this.loadTmkSm4OfArea(areaId, keyId)) {
          if (mac != null) {
              bufIn = HexUtil.hexStringToBytes(data, data.length());
              byte[] bufchk = HexUtil.hexStringToBytes(mac, mac.length());
              if (!this.LoadKeySM4(2, 62, 4, 62, bufIn.length, bufIn, 1, bufchk)) {
                  return false;
              }
              addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.packageName);
              return  app.emv.KeyManager.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
          }

          bufIn = HexUtil.hexStringToBytes(data, data.length());
          if(!this.LoadKeySM4(2, 62, 4, 62, bufIn.length, bufIn, 0, new byte[5])) {
              return false;
          }
          addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.packageName);
          return  app.emv.KeyManager.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
      }

      return false;
  }

  /**
   * Hex front end for loadMacKeyBytesSM4New.
   */
  @JavascriptInterface
  public boolean loadMacKeySM4New(int keyId, String data, String mac) throws Exception {
      Logger.logInfo(KeyManager.class, "loadWorkKey");
      this.checkReady();
      checkNotNull(data, "keyValue");
      if (data.length() % 2 > 0) {
          throw new Exception(
                  I18n.getInstance().localize("keyValue\u4e0d\u80fd\u88ab2\u6574\u9664", "KeyValue cannot be divisible by 2"));
      }
      if(mac != null){
          return loadMacKeyBytesSM4New(keyId, HexUtil.hexStringToBytes(data, data.length()), HexUtil.hexStringToBytes(mac, mac.length()));
      }else{
          return loadMacKeyBytesSM4New(keyId, HexUtil.hexStringToBytes(data, data.length()), null);
      }
  }

  @JavascriptInterface
  public boolean loadMainKey(String key)
  {
    // Writes a clear master key at index 1 and reports 0 or 2 through SysSetWriteKeyResult,
    // ignoring exceptions from that report.
    try {
	Logger.logInfo(KeyManager.class, "loadMainKey");
	byte[] iKeyByte = null;
	int iRet = -1;
  	this.checkReady();
    if (key == null) {
      throw new Exception(
        I18n.getInstance().localize("key\u4e0d\u80fd\u4e3anull", "The key cannot be null"));
    }
    iKeyByte = new byte[key.length() / 2 + key.length() % 2];
    iKeyByte = HexUtil.hexStringToBytes(key,key.length());
    iRet = cipher.writeTmkKey(iKeyByte, 1,iKeyByte.length);
	
    if(iRet == 0){
        try {
            this.securityManager.SysSetWriteKeyResult(0);
        } catch (Exception ex) {}
      return true;
    }else{
        Logger.logInfo(KeyManager.class, "\u8f7d\u5165\u4e3b\u5bc6\u94a5\u5931\u8d25");
        try {
            this.securityManager.SysSetWriteKeyResult(2);
        } catch (Exception ex) {}
      return false;
    }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

	




    /**
     * Area 0 writes through loadMainKeyNew. Otherwise the key is loaded in clear as type 2 at
     * index 62 and, only if the device accepts it, reported as success and persisted under type 2,
     * where loadTmkOfArea and UpdateMainKeyByArea read it back. A rejected load returns false
     * without sending a failure report.
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area, int tmkId, String key) {
        Logger.logInfo(KeyManager.class, "loadMainKeyByArea");
        
        boolean result = false;
        
        if (area == 0) {
	    	result = loadMainKeyNew(tmkId, key);
        } else {
        	checkMin(area, "area", 1);
            checkMax(area, "area", 60);
        	checkMin(tmkId, "index", 1);
            checkMax(tmkId, "index", 1000);
        
            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());
        	
            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + tmkId);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");
            
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);
            
            // A clear load with source 0/0 and a zeroed check buffer.
            if (LoadKey(0, 0, 2, 62, keyData.length, keyData, 0, new byte[5])) {
            	try {
            		securityManager.SysSetWriteKeyResult(0);
            	} catch (Exception ex) {
        			
        		}
            	
            	// The stored text is the bare key with no prefix, which loadTmkOfArea later loads
            	// in clear.
            	result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 2, tmkId), 2, key);
            }
        }
        
    	return result;
    }
    
    /**
     * Writes a master key at device index index through writeTmkKey, with no range check, and
     * reports 0 or 2 to the security service.
     */
    @JavascriptInterface
    public boolean loadMainKeyNew(int index, String key) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = false;

            checkReady();

            if (key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + index);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");

            Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);

            int ret = cipher.writeTmkKey(keyData, index, keyData.length);
            if (ret != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败 " + ret);

                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception ex) {

                }

                return result;
            }

            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception ex) {

            }

            result = true;
            return result;
        } catch (Throwable thrown) {
            // passed on unchecked, the method declares no checked exceptions
            throw rethrow(thrown);
        }
    }
    
    /**
     * SM4 area master key. It requires 32 hex characters, loads through LoadKeySM4 and has no
     * area-0 branch; the bare key is persisted under type 2 on success.
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int tmkId, String key) {
        Logger.logInfo(KeyManager.class, "loadMainKeySM4ByArea");
        
        boolean result = false;
        
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
    	checkMin(tmkId, "index", 1);
        checkMax(tmkId, "index", 1000);
        checkEquals(key.length(), "key.length()", 32);

        byte[] keyData = HexUtil.hexStringToBytes(key, key.length());
    	
        Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + tmkId);
        Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");
        
        Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);
        
        if (LoadKeySM4(0, 0, 2, 62, keyData.length, keyData, 0, new byte[5])) {
        	try {
        		securityManager.SysSetWriteKeyResult(0);
        	} catch (Exception ex) {
        			
        	}
        	
        	result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 2, tmkId), 2, key);
        }
        
    	return result;
    }
    
    /**
     * SM4 New-layout master key, written through writeTmkKeyDefault at index index with the same
     * result reporting as loadMainKeyNew.
     */
    @JavascriptInterface
    public boolean loadMainKeySM4New(int index, String key) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = false;

            checkReady();

            if (key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            byte[] keyDatas = new byte[key.length() / 2 + key.length() % 2];
            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + index);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");

            Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);

            if (cipher.writeTmkKeyDefault(keyData, index, keyData.length) != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败");

                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception ex) {

                }

                return result;
            }

            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception ex) {

            }

            result = true;
            return result;
        } catch (Throwable thrown) {
            // passed on unchecked, the method declares no checked exceptions
            throw rethrow(thrown);
        }
    }
    
    /**
     * Takes a master key encrypted under the protect key. decryptData with keyType 4 (index 9)
     * gives the clear key. With a kcv, that key is first written through writeLoadKeyDefault, a
     * zero block is encrypted with keyType 5 (index 12), and the result must start with kcv. Only
     * then, or when kcv is null, does loadMainKey write the key at index 1.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcv(String key, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
        
        boolean result = false;
        
        String cryptMK;

        checkReady();

        if (key == null) {
        	throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
        }

        // A key that cannot be decrypted throws from decryptData; keyType 4 is accepted there.
        cryptMK = decryptData(4, key);

        Logger.logInfo(KeyManager.class,
                "使用protect密钥解密主密钥完成");

        if (kcv != null) {
        	byte keyDatas[], keyData[];
        
        	keyDatas = new byte[cryptMK.length() / 2 + cryptMK.length() % 2];
        	keyData = HexUtil.hexStringToBytes(cryptMK, cryptMK.length());
        	
            // The status of this write is not examined; a failed write shows up as a check-value
            // mismatch below.
            cipher.writeLoadKeyDefault(keyData, keyData.length);
            
            Logger.logInfo(KeyManager.class, "将主密钥明文写入tmp密钥");

            // 16 hex zeros are 8 zero bytes, the usual input for a key check value.
            String tmpKcv = encryptData(5, "0000000000000000");

            Logger.logInfo(KeyManager.class,
                    "tmp密钥计算kcv为 = " + tmpKcv);

            // A prefix match, so an 8-character kcv checks the first 4 bytes of the 16-character
            // result.
            if (tmpKcv.startsWith(kcv)) {
                Logger.logInfo(KeyManager.class, "kcv比对正确");
                result = loadMainKey(cryptMK);
            } else {
                Logger.logInfo(KeyManager.class, "kcv比对错误");
                result = false;
            }
        } else {
            Logger.logInfo(KeyManager.class, "kcv 为null,直接写入主密钥");
            result = loadMainKey(cryptMK);
        }

        return result;
    }
    
    /**
     * Area master key sent encrypted under the area's TLK. It reloads the TLK into index 61, loads
     * the key from 61 into type 2 at index 62 (mode 1 with a kcv, else mode 0), and persists
     * "havetlk&key&kcv" or "havetlk&key" for loadTmkOfArea to split. Area 0 goes to
     * loadMainKeyWithKcvNew.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkId, String key, String kcv) {
        Logger.logInfo(KeyManager.class, "loadMainKeyWithKcvByArea");
        
        boolean result = false;

        if (area == 0) {
	    	result = loadMainKeyWithKcvNew(tmkId, key, kcv);
        } else {
        	checkNotEmpty(key, "key");
        	checkMin(area, "area", 1);
        	checkMax(area, "area", 60);
        	checkMin(tmkId, "tmkid", 1);
        	checkMax(tmkId, "tmkid", 1000);

        	// The TLK reload's result is discarded; without a TLK the LoadKey below fails and
        	// nothing is persisted.
        	loadTlkOfArea(area);

        	byte keyDatas[] = new byte[key.length() / 2 + key.length() % 2];
            byte[] checkValue = null;
        
            if (kcv != null) {
        		checkValue = HexUtil.hexStringToBytes(kcv, kcv.length());
        		byte[] bufConvKcv = new byte[5];
        		bufConvKcv[0] = 4;
        		System.arraycopy(checkValue, 0, bufConvKcv, 1, 4);
        	}

        	byte[] keyData = HexUtil.hexStringToBytes(key, key.length());
        	
        	Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + tmkId);
        	Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");
            
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);
            
            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);
            
            if (checkValue != null) {
            	String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
            }
            
            if (checkValue != null) {
            	Logger.logInfo(KeyManager.class, "kcv不为null");
            	
            	// kcv must decode to at least four bytes; LoadKey builds its own 0x04-prefixed
            	// buffer from checkValue.
            	boolean ret = LoadKey(2, 61, 2, 62, keyData.length, keyData, 1, checkValue);
                if (ret) {
                	// The key and kcv are stored in their hex text form, so '&' cannot occur
                	// inside them and the split in loadTmkOfArea stays unambiguous.
                	result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key + "&" + kcv);
                }
            } else {
            	Logger.logInfo(KeyManager.class, "kcv为null");
            	
            	boolean ret = LoadKey(2, 61, 2, 62, keyData.length, keyData, 0, new byte[5]);
                if (ret) {
                	result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key);
                }
            }
        }

        return result;
    }
    
    /**
     * Writes a master key with an optional check value through writeTmkKeyWithKcv. The index must
     * be 0 to chunkSize (10). The check buffer is 0x04 plus the first four kcv bytes, or null.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvNew(int index, String key, String kcv) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = true;

            checkReady();

            if (key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            // 0 is admitted by this bound as well as 1 to 10.
            if (index < 0 || index > chunkSize) {
                throw new Exception(I18n.getInstance()
                        .localize("主密钥索引超限[1-" + chunkSize + "]:" + index,
                        "Master key index overlimit [1-" + chunkSize + "]:" + index));
            }

            byte keyDatas[] = new byte[key.length() / 2 + key.length() % 2];
            byte[] checkValue = null;
            byte[] bufConvKcv;
            if (kcv != null) {
                checkValue = HexUtil.hexStringToBytes(kcv, kcv.length());
                bufConvKcv = new byte[5];
                bufConvKcv[0] = 4;
                System.arraycopy(checkValue, 0, bufConvKcv, 1, 4);
            } else {
                bufConvKcv = null;
            }

            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + index);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");

            Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);

            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);

            if (checkValue != null) {
                String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
            }

            if (cipher.writeTmkKeyWithKcv(keyData, index, keyData.length, bufConvKcv) != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败");

                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception ex) {

                }

                return false;
            }

            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception ex) {

            }

            result = true;
            return result;
        } catch (Throwable thrown) {
            // passed on unchecked, the method declares no checked exceptions
            throw rethrow(thrown);
        }
    }
    
    /**
     * SM4 version of loadMainKeyWithKcvByArea. It requires 32 hex characters, reloads the TLK with
     * loadTlkSm4OfArea, loads through LoadKeySM4 and has no area-0 branch.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkId, String key, String kcv) {
        Logger.logInfo(KeyManager.class, "loadMainKeyWithKcvByArea");
        
        boolean result = false;

    	checkNotEmpty(key, "key");
    	checkMin(area, "area", 1);
    	checkMax(area, "area", 60);
    	checkMin(tmkId, "tmkid", 1);
    	checkMax(tmkId, "tmkid", 1000);
        checkEquals(key.length(), "key.length()", 32);

        loadTlkSm4OfArea(area);

    	byte keyDatas[] = new byte[key.length() / 2 + key.length() % 2];
        byte[] checkValue = null;
    
        if (kcv != null) {
    		checkValue = HexUtil.hexStringToBytes(kcv, kcv.length());
    		byte[] bufConvKcv = new byte[5];
    		bufConvKcv[0] = 4;
    		System.arraycopy(checkValue, 0, bufConvKcv, 1, 4);
    	}

    	byte[] keyData = HexUtil.hexStringToBytes(key, key.length());
    	
    	Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + tmkId);
    	Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");
        
        Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);
        
        Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);
        
        if (checkValue != null) {
        	String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
        }
        
        if (checkValue != null) {
        	Logger.logInfo(KeyManager.class, "kcv不为null");
        	
        	boolean ret = LoadKeySM4(2, 61, 2, 62, keyData.length, keyData, 1, checkValue);
            if (ret) {
            	result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key + "&" + kcv);
            }
        } else {
        	Logger.logInfo(KeyManager.class, "kcv为null");
        	
        	boolean ret = LoadKeySM4(2, 61, 2, 62, keyData.length, keyData, 0, new byte[5]);
            if (ret) {
            	result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key);
            }
        }
        
        return result;
    }
    
    /**
     * SM4 version of loadMainKeyWithKcvNew, written through writeTmkKeyNoLog with the same 0 to 10
     * index bound.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4New(int index, String key, String kcv) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = true;

            checkReady();

            if (key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            if (index < 0 || index > chunkSize) {
                throw new Exception(I18n.getInstance()
                        .localize("主密钥索引超限[1-" + chunkSize + "]:" + index,
                        "Master key index overlimit [1-" + chunkSize + "]:" + index));
            }

            byte keyDatas[] = new byte[key.length() / 2 + key.length() % 2];
            byte[] checkValue = null;
            byte[] bufConvKcv;
            if (kcv != null) {
                checkValue = HexUtil.hexStringToBytes(kcv, kcv.length());
                bufConvKcv = new byte[5];
                bufConvKcv[0] = 4;
                System.arraycopy(checkValue, 0, bufConvKcv, 1, 4);
            } else {
                bufConvKcv = null;
            }

            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + index);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为: ***");

            Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + keyData.length);

            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);

            if (checkValue != null) {
                String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
            }

            if (cipher.writeTmkKeyNoLog(keyData, index, keyData.length, bufConvKcv) != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败");

                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception ex) {

                }

                return false;
            }

            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception ex) {

            }

            result = true;
            return result;
        } catch (Throwable thrown) {
            // passed on unchecked, the method declares no checked exceptions
            throw rethrow(thrown);
        }
    }

    /**
     * Hex front end for loadPinKeyBytes; null and odd-length key text throw.
     */
    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKey");
        
        checkReady();

        if (keyValue == null) {
        	throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));
        }

        if (keyValue.length() % 2 > 0) {
        	throw new Exception(I18n.getInstance()
			.localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }

        if (kcv != null) {
            return loadPinKeyBytes(HexUtil.hexStringToBytes(keyValue, keyValue.length()),
                    HexUtil.hexStringToBytes(kcv, kcv.length()));
        } else {
            return loadPinKeyBytes(HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
        }
    }
    
    /**
     * Area PIN key. Area 0 goes to loadPinKeyNew. Otherwise it reloads the master key, loads the
     * key as type 3 at index 62, records the owner and persists the text under type 3 for
     * loadTpkOfArea. A master key or PIN key the device rejects leaves result false.
     */
    @JavascriptInterface
    public boolean loadPinKeyByArea(int area, int mkid, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKeyByArea");
        
        boolean result = false;
        
        if (area == 0) {
        	result = loadPinKeyNew(mkid, keyValue, kcv);
        } else {
	        checkNotEmpty(keyValue, "keyValue");
	
	        if (keyValue.length() % 2 > 0) {
	        	throw new Exception(I18n.getInstance()
				.localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
	        }

	    	checkMin(area, "area", 1);
	    	checkMax(area, "area", 60);
	    	checkMin(mkid, "mkid", 1);
	    	checkMax(mkid, "mkid", 1000);

	        // Master key reload comes first because the PIN key is loaded under index 62.
	        boolean ret = loadTmkOfArea(area, mkid);
	        if (ret) {
	        	if (kcv != null) {
	        		byte[] keyData = HexUtil.hexStringToBytes(keyValue, keyValue.length());
	        		byte[] checkValue = HexUtil.hexStringToBytes(kcv, kcv.length());
	        		ret = LoadKey(2, 62, 3, 62, keyData.length, keyData, 1, checkValue);
	                if (ret) {
	                	addKeyOwner(area, mkid, 3, TerminalSettings.getInstance().cryptoHelper.packageName);
	            		result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 3, mkid), 3, keyValue);
	                }
	            } else {
	            	byte[] keyData = HexUtil.hexStringToBytes(keyValue, keyValue.length());
	        		byte[] checkValue = new byte[5];
	            	ret = LoadKey(2, 62, 3, 62, keyData.length, keyData, 0, checkValue);
	                if (ret) {
	                	addKeyOwner(area, mkid, 3, TerminalSettings.getInstance().cryptoHelper.packageName);
	            		result = app.emv.KeyManager.saveKeyString(buildKeyId(area, 3, mkid), 3, keyValue);
	                }
	            }
	        }
        }
        
    	return result;
    }

    /**
     * Writes a PIN key through writeTpkKey at key index 1. The check buffer is 0x04 plus the first
     * four kcv bytes, or null.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytes(byte[] keyValue, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKeyBytes");
        
        int ret;

        checkReady();

        if (keyValue == null) {
        	throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        }

        byte[] checkValue = new byte[5];

        if (kcv != null) {
            checkValue[0] = 0x04;
            System.arraycopy(kcv, 0, checkValue, 1, 4);

            String logkeyData = BcdUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + logkeyData);
            logkeyData = BcdUtil.bytesToHex(checkValue, 5);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + logkeyData);

            ret = cipher.writeTpkKey(1, keyValue, keyValue.length, checkValue);
        } else {
            String logkeyData = BcdUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + logkeyData);

            ret = cipher.writeTpkKey(1, keyValue, keyValue.length, null);
        }

        Logger.logInfo(KeyManager.class, "loadPinKey[iRet]:" + ret);

        return (ret == 0) ? true : false;
    }
    

    /**
     * New-layout PIN key. The areaIndex parameter is used as the master key number and the key
     * goes to computeKeyIndex(3, areaIndex), so 1 gives index 3.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytesNew(int areaIndex, byte[] keyValue, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKeyBytes");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            byte[] bufchk = new byte[5];
            int iRet = 1;
            String buf;
            if (kcv != null) {
                bufchk[0] = 4;
                System.arraycopy(kcv, 0, bufchk, 1, 4);
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
                buf = HexUtil.toSpacedHex(bufchk, 5);
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + buf);
                iRet = this.cipher.writeTpkKeyLogged(areaIndex, computeKeyIndex(3, areaIndex), keyValue, keyValue.length, bufchk);
            } else {
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
                iRet = this.cipher.writeTpkKeyLogged(areaIndex, computeKeyIndex(3, areaIndex), keyValue, keyValue.length, null);
            }

            Logger.logInfo(KeyManager.class, "loadPinKey[iRet]:" + iRet);
            return iRet == 0;
        }
    }

    /**
     * SM4 New-layout PIN key, written through writeTpkKeyIndexed at computeKeyIndex(3, areaIndex).
     */
    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New(int areaIndex, byte[] keyValue, byte[] kcv) {
        Logger.logInfo(KeyManager.class, "loadPinKeyBytes");
        this.checkReady();
        this.checkNotNull(keyValue, "keyValue");
        byte[] bufchk = new byte[5];
        int iRet = 1;
        String buf;
        if (kcv != null) {
            bufchk[0] = 4;
            System.arraycopy(kcv, 0, bufchk, 1, 4);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
            buf = HexUtil.toSpacedHex(bufchk, 5);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + buf);
            iRet = this.cipher.writeTpkKeyIndexed(areaIndex, computeKeyIndex(3, areaIndex), keyValue, keyValue.length, bufchk);
        } else {
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
            iRet = this.cipher.writeTpkKeyIndexed(areaIndex, computeKeyIndex(3, areaIndex), keyValue, keyValue.length, null);
        }

        Logger.logInfo(KeyManager.class, "loadPinKey[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Hex front end for loadPinKeyBytesNew.
     */
    @JavascriptInterface
    public boolean loadPinKeyNew(int areaIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKey");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        } else {
            if (kcv != null) {
                return this.loadPinKeyBytesNew(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), HexUtil.hexStringToBytes(kcv, kcv.length()));
            } else {
                return this.loadPinKeyBytesNew(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
            }
        }
    }

    /**
     * SM4 area PIN key: master key reload through loadTmkSm4OfArea, LoadKeySM4 into type 3 at
     * index 62, then owner and persistence on success. There is no area-0 branch.
     */
    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int areaIndex, int mkIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKeyByArea");
        this.checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        } else {
            this.checkMin(areaIndex, "area", 1);
            this.checkMax(areaIndex, "area", 60);
            this.checkMin(mkIndex, "mkid", 1);
            this.checkMax(mkIndex, "mkid", 1000);
            if (this.loadTmkSm4OfArea(areaIndex, mkIndex)) {
                if (kcv != null) {
                    byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                    byte[] bufchk = HexUtil.hexStringToBytes(kcv, kcv.length());
                    if (!this.LoadKeySM4(2, 62, 3, 62, bufIn.length, bufIn, 1, bufchk)) {
                        return false;
                    }
                    this.addKeyOwner(areaIndex, mkIndex, 3, TerminalSettings.getInstance().cryptoHelper.packageName);
                    return app.emv.KeyManager.saveKeyString(this.buildKeyId(areaIndex, 3, mkIndex), 3, keyValue);
                }
                byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                if (!this.LoadKeySM4(2, 62, 3, 62, bufIn.length, bufIn, 0, new byte[5])) {
                    return false;
                }
                this.addKeyOwner(areaIndex, mkIndex, 3, TerminalSettings.getInstance().cryptoHelper.packageName);
                return app.emv.KeyManager.saveKeyString(this.buildKeyId(areaIndex, 3, mkIndex), 3, keyValue);
            }
            return false;
        }
    }

    /**
     * Hex front end for loadPinKeyBytesSM4New.
     */
    @JavascriptInterface
    public boolean loadPinKeySM4New(int areaIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKey");
        this.checkReady();
        this.checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue不能被2整除", "KeyValue cannot be divisible by 2"));
        } else {
            if (kcv != null) {
                return this.loadPinKeyBytesSM4New(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), HexUtil.hexStringToBytes(kcv, kcv.length()));
            } else {
                return this.loadPinKeyBytesSM4New(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
            }
        }
    }

    /**
     * Writes a protect key through writeLoadKeyAlt; success is a zero status.
     */
    @JavascriptInterface
    public boolean loadProtectKey(String keyValue) throws Exception {
        Logger.logInfo(KeyManager.class, "loadProtectKey");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            byte[] bufchk = new byte[keyValue.length() / 2 + keyValue.length() % 2];
            byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
            int iRet = this.cipher.writeLoadKeyAlt(bufIn, bufIn.length);
            Logger.logInfo(KeyManager.class, "loadProtectKey " + iRet);
            return iRet == 0;
        }
    }

    /**
     * Area protect key, stored as the area's TLK through loadTlk. Area 0 goes to
     * loadProtectKeyNew2.
     */
    @JavascriptInterface
    public boolean loadProtectKeyByArea(int areaIndex, String keyValue) {
        Logger.logInfo(KeyManager.class, "loadProtectKeyByArea");
        if (areaIndex == 0) {
            return this.loadProtectKeyNew2(keyValue);
        }
        this.checkNotNull(keyValue, "keyValue");
        this.checkMin(areaIndex, "area", 1);
        this.checkMax(areaIndex, "area", 60);
        return this.loadTlk(areaIndex, keyValue);
    }

    /**
     * Loads the New-layout protect key in clear as type 1 at index 1. It refuses when an entry
     * exists at (1, type 16). Status 65223 triggers format() and a recursive retry.
     */
    @JavascriptInterface
    public boolean loadProtectKeyNew(String keyValue) throws Exception {
        Logger.logInfo(KeyManager.class, "loadProtectKeyNew");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            String keyInit = null;

            try {
                // A read that throws counts as no entry, so the load goes ahead.
                keyInit = app.emv.KeyManager.loadKeyString(1, 16);
            } catch (Exception ignored) {
            }

            if (keyInit != null) {
                throw new Exception(I18n.getInstance().localize("存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!", "With the SN serial number key, this interface cannot be used. Please use the third set of ByArea key interface instead!"));
            } else {
                byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                // A clear load with a zeroed check buffer; the raw status is kept to test for
                // 65223.
                int ret = this.LoadKeyI(0, 0, 1, 1, bufIn.length, bufIn, 0, (byte[]) null);
                Logger.logError(KeyManager.class, "loadProtectKeyNew [ret] = " + ret);
                if (ret == 0) {
                    return true;
                } else if (ret == 65223) {
                    // A TLK is already on the device: format it and load again
                    Logger.logError(KeyManager.class, "原来设备存在TLK，准备执行format操作");
                    this.format();
                    // format() has erased the device keys and called deleteAllPersistFiles, so the
                    // retry re-runs the entry check and the load on the cleared device.
                    return this.loadProtectKeyNew(keyValue);
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * SM4 area protect key. It requires 32 hex characters and stores it as the area's TLK through
     * loadTlkSM4; there is no area-0 branch.
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int areaIndex, String keyValue) {
        Logger.logInfo(KeyManager.class, "loadProtectKeyByArea");
        this.checkNotNull(keyValue, "keyValue");
        this.checkMin(areaIndex, "area", 1);
        this.checkMax(areaIndex, "area", 60);
        this.checkEquals(keyValue.length(), "keyValue长度", 32);
        return this.loadTlkSM4(areaIndex, keyValue);
    }

    /**
     * SM4 New-layout protect key, loaded in clear as type 1 at index 1 through LoadKeySM4, without
     * the entry check or the format-and-retry of the DES version.
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4New(String keyValue) throws Exception {
        Logger.logInfo(KeyManager.class, "loadProtectKeyNew");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
            return this.LoadKeySM4(0, 0, 1, 1, bufIn.length, bufIn, 0, (byte[]) null);
        }
    }

    /**
     * Writes a clear key at device index index through writeDesKeyWithIndex; success is a zero
     * status.
     */
    @JavascriptInterface
    public boolean loadSM4KeyWithoutEncrypt(int index, byte[] bufIn) {
        Logger.logInfo(KeyManager.class, "loadSM4KeyWithoutEncrypt");
        this.checkReady();
        this.checkNotNull(bufIn, "keyValue");

        Logger.logInfo(KeyManager.class, "loadSM4KeyWithoutEncrypt[bufIn] length:" + bufIn.length);
        int iRet = this.cipher.writeDesKeyWithIndex(index, bufIn, bufIn.length);
        Logger.logInfo(KeyManager.class, "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Hex front end for loadTDKeyBytes.
     */
    @JavascriptInterface
    public boolean loadTDKey(String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadEncKey");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        } else {
            if (kcv != null) {
                return this.loadTDKeyBytes(HexUtil.hexStringToBytes(keyValue, keyValue.length()), HexUtil.hexStringToBytes(kcv, kcv.length()));
            } else {
                return this.loadTDKeyBytes(HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
            }
        }
    }

    /**
     * Area track key. Area 0 goes to loadTDKeyNew. Otherwise it reloads the master key, loads the
     * key as type 6 at index 62, records the owner and persists the text under type 6 for
     * loadTekArea.
     */
    @JavascriptInterface
    public boolean loadTDKeyByArea(int areaIndex, int mkIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadTDKeyByArea");
        if (areaIndex == 0) {
            return this.loadTDKeyNew(mkIndex, keyValue, kcv);
        } else {
            this.checkNotNull(keyValue, "keyValue");
            if (keyValue.length() % 2 > 0) {
                throw new Exception(I18n.getInstance().localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
            } else {
                this.checkMin(areaIndex, "area", 1);
                this.checkMax(areaIndex, "area", 60);
                this.checkMin(mkIndex, "mkid", 1);
                this.checkMax(mkIndex, "mkid", 1000);
                if (this.loadTmkOfArea(areaIndex, mkIndex)) {
                    if (kcv != null) {
                        byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                        byte[] bufchk = HexUtil.hexStringToBytes(kcv, kcv.length());
                        if (!this.LoadKey(2, 62, 6, 62, bufIn.length, bufIn, 1, bufchk)) {
                            return false;
                        }
                        this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.packageName);
                        return app.emv.KeyManager.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
                    }
                    byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                    if (!this.LoadKey(2, 62, 6, 62, bufIn.length, bufIn, 0, new byte[5])) {
                        return false;
                    }
                    this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.packageName);
                    return app.emv.KeyManager.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
                }
                return false;
            }
        }
    }

    /**
     * Writes a track key through writeTrackKey at key index 1. The check buffer is 0x04 plus the
     * first four kcv bytes, or null.
     */
    @JavascriptInterface
    public boolean loadTDKeyBytes(byte[] bufIn, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadTDKeyBytes");
        this.checkReady();
        if (bufIn == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            byte[] bufchk = new byte[5];
            int iRet = 1;
            String buf;
            if (kcv != null) {
                bufchk[0] = 4;
                System.arraycopy(kcv, 0, bufchk, 1, 4);
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + bufIn.length);
                buf = HexUtil.toSpacedHex(bufchk, 5);
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + buf);
                iRet = this.cipher.writeTrackKey(1, bufIn, bufIn.length, bufchk);
            } else {
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + bufIn.length);
                iRet = this.cipher.writeTrackKey(1, bufIn, bufIn.length, null);
            }

            Logger.logInfo(KeyManager.class, "loadTDKey[iRet]:" + iRet);
            return iRet == 0;
        }
    }

    /**
     * New-layout track key at computeKeyIndex(6, areaIndex), so 1 gives index 5; the areaIndex
     * parameter is used as the master key number.
     */
    @JavascriptInterface
    public boolean loadTDKeyBytesNew(int areaIndex, byte[] keyValue, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadTDKeyBytes");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            byte[] bufchk = new byte[5];
            int iRet = 1;
            String buf;
            if (kcv != null) {
                bufchk[0] = 4;
                System.arraycopy(kcv, 0, bufchk, 1, 4);
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
                buf = HexUtil.toSpacedHex(bufchk, 5);
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + buf);
                iRet = this.cipher.writeTrkKeyLogged(areaIndex, computeKeyIndex(6, areaIndex), keyValue, keyValue.length, bufchk);
            } else {
                Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
                iRet = this.cipher.writeTrkKeyLogged(areaIndex, computeKeyIndex(6, areaIndex), keyValue, keyValue.length, null);

            }

            Logger.logInfo(KeyManager.class, "loadTDKey[iRet]:" + iRet);
            return iRet == 0;
        }
    }

    /**
     * SM4 New-layout track key, written through writeTrackKeyAtIndex at computeKeyIndex(6,
     * areaIndex).
     */
    @JavascriptInterface
    public boolean loadTDKeyBytesSM4New(int areaIndex, byte[] keyValue, byte[] kcv) {
        Logger.logInfo(KeyManager.class, "loadTDKeyBytes");
        this.checkReady();
        this.checkNotNull(keyValue, "keyValue");
        byte[] bufchk = new byte[5];
        int iRet = 1;
        String buf;
        if (kcv != null) {
            bufchk[0] = 4;
            System.arraycopy(kcv, 0, bufchk, 1, 4);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
            buf = HexUtil.toSpacedHex(bufchk, 5);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + buf);
            iRet = this.cipher.writeTrackKeyAtIndex(areaIndex, computeKeyIndex(6, areaIndex), keyValue, keyValue.length, bufchk);
        } else {
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn] length:" + keyValue.length);
            iRet = this.cipher.writeTrackKeyAtIndex(areaIndex, computeKeyIndex(6, areaIndex), keyValue, keyValue.length, null);
        }

        Logger.logInfo(KeyManager.class, "loadTDKey[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Hex front end for loadTDKeyBytesNew.
     */
    @JavascriptInterface
    public boolean loadTDKeyNew(int areaIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadEncKey");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        } else {
            if (kcv != null) {
                return this.loadTDKeyBytesNew(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), HexUtil.hexStringToBytes(kcv, kcv.length()));
            } else {
                return this.loadTDKeyBytesNew(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
            }
        }
    }

    /**
     * SM4 area track key: master key reload through loadTmkSm4OfArea, LoadKeySM4 into type 6 at
     * index 62, then owner and persistence on success.
     */
    @JavascriptInterface
    public boolean loadTDKeySM4ByArea(int areaIndex, int mkIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadTDKeyByArea");
        this.checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        } else {
            this.checkMin(areaIndex, "area", 1);
            this.checkMax(areaIndex, "area", 60);
            this.checkMin(mkIndex, "mkid", 1);
            this.checkMax(mkIndex, "mkid", 1000);
            if (this.loadTmkSm4OfArea(areaIndex, mkIndex)) {
                if (kcv != null) {
                    byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                    byte[] bufchk = HexUtil.hexStringToBytes(kcv, kcv.length());
                    if (!this.LoadKeySM4(2, 62, 6, 62, bufIn.length, bufIn, 1, bufchk)) {
                        return false;
                    }
                    this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.packageName);
                    return app.emv.KeyManager.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
                }
                byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                if (!this.LoadKeySM4(2, 62, 6, 62, bufIn.length, bufIn, 0, new byte[5])) {
                    return false;
                }
                this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.packageName);
                return app.emv.KeyManager.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
            }
            return false;
        }
    }

    /**
     * Hex front end for loadTDKeyBytesSM4New.
     */
    @JavascriptInterface
    public boolean loadTDKeySM4New(int areaIndex, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadEncKey");
        this.checkReady();
        this.checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(I18n.getInstance().localize("keyValue不能被2整除", "KeyValue cannot be divisible by 2"));
        } else {
            if (kcv != null) {
                return this.loadTDKeyBytesSM4New(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), HexUtil.hexStringToBytes(kcv, kcv.length()));
            } else {
                return this.loadTDKeyBytesSM4New(areaIndex, HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
            }
        }
    }

    /**
     * Writes a clear track key at index 6 through writeTakKeyByIndex. Index 6 is the key that
     * encryptData and decryptData use for keyType 2 and that encryptMagTrack uses.
     */
    @JavascriptInterface
    public boolean loadTDKeyWithoutEncrypt(byte[] keyValue) throws Exception {
        Logger.logInfo(KeyManager.class, "loadTDKeyWithoutEncrypt");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            Logger.logInfo(KeyManager.class, "loadTDKeyWithoutEncrypt[bufIn] length:" + keyValue.length);
            int iRet = this.cipher.writeTakKeyByIndex(6, keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadTDKey[iRet]:" + iRet);
            return iRet == 0;
        }
    }

    /**
     * Hex front end for loadWorkKeyBytes. Odd-length key text returns false here rather than
     * throwing.
     */
    @JavascriptInterface
    public boolean loadWorkKey(int tmkid, int keytype, int keyid, String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadWorkKey tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid + " kcv = " + kcv);
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));
        } else if (keyValue.length() % 2 > 0) {
            return false;
        } else {
            if (kcv != null) {
                return this.loadWorkKeyBytes(tmkid, keytype, keyid, HexUtil.hexStringToBytes(keyValue, keyValue.length()), HexUtil.hexStringToBytes(kcv, kcv.length()));
            } else {
                return this.loadWorkKeyBytes(tmkid, keytype, keyid, HexUtil.hexStringToBytes(keyValue, keyValue.length()), null);
            }
        }
    }

    /**
     * Stores the callback that SecurityEventListener reports to. It must be set before any PIN
     * input starts, because the listener dereferences it directly. A new listener replaces the old
     * one in both branches.
     */
    @JavascriptInterface
    public void setOnPinInputListener(PinCallback listener) throws Exception {
        Logger.logInfo(KeyManager.class, "setOnPinInputListener---0");
        if (listener == null) {
            throw new Exception(I18n.getInstance().localize("OnPinInputListener不能为null", "The OnPinInputListener cannot be null"));
        } else {
            if (this.callback == null) {
                Logger.logInfo(KeyManager.class, "pinpad_listener为空");
                this.callback = listener;
            } else {
                Logger.logInfo(KeyManager.class, "pinpad_listener不为空");
                this.callback = listener;
            }

        }
    }

    /**
     * The onError info1 value whose info2 is forwarded to the callback; other info1 values are
     * only logged.
     */
    private static final int GET_PIN_BY_KEYBOARD = 131;
    /**
     * Length of the key data from the last accepted onKeyboardShow. setPinpadLayout picks the
     * layout size from it: 12 gives 96 bytes, 13 gives 104.
     */
    private int pinLength = 0;

    /**
     * Set by the first onKeyboardShow of a session so later show events are ignored; each input
     * method clears it.
     */
    private boolean isInputpin = false;
    /**
     * When set, onPedPinBlockRet forwards the raw reply without storing it in aidParams. The
     * three-argument inputOnlinePin clears it.
     */
    private boolean stoppedpin = false;
    private int bufferSize = 64;

    /**
     * Receives security-service events for the current PIN session and relays them to callback. A
     * PIN block result or a GET_PIN_BY_KEYBOARD error unregisters the listener and ends the
     * DataUtil transaction before the callback is told.
     */
    private class SecurityEventListener implements PosSecurityManager.EventListener {

        @Override
        public void onInfo(PosSecurityManager securityManager, int cmd, int err) {
            Logger.logInfo(SecurityEventListener.class, "onKeyboardonInfo:" + cmd + " " + err);

        }

        /**
         * Forwards the keyboard's key data once per session. In mode 0 the data is kept in
         * randomKey, and the callback gets a copy with positions 0 to 8 set to '1' to '9' and
         * position 10 set to '0', so it sees the digits in order. Position 9 and any bytes after
         * 10 keep the device's values. The data must hold at least 11 bytes in that mode.
         */
        @Override
        public void onKeyboardShow(PosSecurityManager securityManager, byte[] data, int timeOut) {
            int length = data.length;

            String showkey = HexUtil.toSpacedHex(data, data.length);

            Logger.logInfo(SecurityEventListener.class, "onKeyboardShow: length = " + length + " data = " + showkey);
            Logger.logInfo(SecurityEventListener.class, "onKeyboardShow: timeout = " + timeOut);

            // The guard turns a second show event in the same session into a no-op, keeping
            // randomKey from being overwritten.
            if (!isInputpin) {
                isInputpin = true;
            } else {
                return;
            }
            try {


                pinLength = data.length;

                // pinLength is set above before the mode branch, so setPinpadLayout sees it in
                // both modes.
                if (pinpadMode == 0) {
                    randomKey = new byte[data.length];
                    byte[] tmp = new byte[data.length];
                    System.arraycopy(data, 0, randomKey, 0, data.length);
                    System.arraycopy(data, 0, tmp, 0, data.length);
                    // 数字键按顺序排列：1-9，0
                    tmp[0] = 0x31;
                    tmp[1] = 0x32;
                    tmp[2] = 0x33;
                    tmp[3] = 0x34;
                    tmp[4] = 0x35;
                    tmp[5] = 0x36;
                    tmp[6] = 0x37;
                    tmp[7] = 0x38;
                    tmp[8] = 0x39;
                    tmp[10] = 0x30;

                    String showKey = HexUtil.toSpacedHex(randomKey, randomKey.length);
                    Logger.logInfo(SecurityEventListener.class, "onKeyboardShow: 乱序按键 " + showKey);
                    showKey = HexUtil.toSpacedHex(tmp, tmp.length);
                    Logger.logInfo(SecurityEventListener.class, "onKeyboardShow: 顺序按键" + showKey);

                    callback.onBytes(tmp);
                } else {
                    callback.onBytes(data);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Final PIN result. On both paths the listener is unregistered, the transaction ended and
         * a beep sent before the callback runs; on RemoteException the first two are repeated.
         */
        @Override
        public void onPedPinBlockRet(PosSecurityManager securityManager, int err, byte[] pinBlock) {


            Logger.logInfo(SecurityEventListener.class, "onPedPinBlockRet: err = " + err + " length = " + pinBlock.length);
            // In this state the whole reply, length byte included, goes to the callback and
            // aidParams is left unchanged.
            if (stoppedpin) {
                try {

                    securityManager.unregisterListener(eventListener);
                    DataUtil.endTransaction();
                    PinBeepStart();

                    callback.onChunk(pinBlock, false);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    securityManager.unregisterListener(eventListener);
                    DataUtil.endTransaction();
                }

                return;
            }

            // Byte 0 of the reply is the block length and the block follows, so {8, b1..b8} yields
            // 8 bytes. A length byte above the remaining size makes the arraycopy throw.
            int len = pinBlock[0];
            byte[] realPin = new byte[len];
            System.arraycopy(pinBlock, 1, realPin, 0, len);

            // The result is reported to the EMV processor and the block is placed in aidParams
            // entry 52 before the callback is told.
            PbocProcessor.emvManager.EmvSetOnlinePinResult(0);
            keyStore.aidParams[52].present = true;
            keyStore.aidParams[52].value = new byte[len];
            System.arraycopy(realPin, 0, keyStore.aidParams[52].value, 0, len);
            keyStore.aidParams[52].length = len;


                String pin = HexUtil.toHexString(keyStore.aidParams[52].value, 0, len);

                try {

                    securityManager.unregisterListener(eventListener);
                    DataUtil.endTransaction();
                    PinBeepStart();

                    callback.onChunk(pin.getBytes(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    securityManager.unregisterListener(eventListener);
                    DataUtil.endTransaction();
                }

        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager securityManager, int err, byte[] data, byte[] extra) {
            Logger.logInfo(SecurityEventListener.class, "onHwSensorTriggered:" + err);
        }

        @Override
        public void onKeyboardInput(PosSecurityManager securityManager, int inKey) {

            Logger.logInfo(SecurityEventListener.class, "onKeyboardInput:" + inKey);
            // 0-36 key codes
                if (inKey >= 0 && inKey <= 36) {
                    // Each code from 0 to 36 beeps and goes to onProgress with 0 as the second
                    // argument.
                    try {
                        PinBeepStart();

                        callback.onProgress(inKey, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }


            }
        }

        /**
         * Only GET_PIN_BY_KEYBOARD ends the session. For it, info2 65231 calls onChunk(null,
         * true), 64524 calls onStarted, and anything else calls onStatus(info2); the listener is
         * unregistered and the transaction ended first in each case, and only the first two beep.
         */
        @Override
        public void onError(PosSecurityManager securityManager, int info1, int info2) {
            Logger.logInfo(SecurityEventListener.class, "onError:" + info1 + " " + info2);
            switch (info1) {

                case GET_PIN_BY_KEYBOARD:
                    try {
                        securityManager.unregisterListener(eventListener);
                        DataUtil.endTransaction();
                        if (info2 == 65231) {


                            PinBeepStart();
                            callback.onChunk(null, true);
                        } else if (info2 == 64524) {

                            PinBeepStart();
                            callback.onStarted();

                        } else {

                            callback.onStatus(info2);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        securityManager.unregisterListener(eventListener);
                        DataUtil.endTransaction();
                    }

                    break;

            }

        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager securityManager, int err, int selfCheckRet) {
            Logger.logInfo(SecurityEventListener.class, "onHwSelfCheckRet:" + err);

        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager securityManager, int err) {
            Logger.logInfo(SecurityEventListener.class, "onPedKeyManageRet:" + err);

        }

        /**
         * Offline verification results are not forwarded to the callback; inputOfflinePin only
         * logs its start code.
         */
        @Override
        public void onPedVerifyPin(PosSecurityManager securityManager, int err, byte[] data) {

        }
    }

    /**
     * Sends the on-screen key layout to the PIN pad. The target size is 96 bytes after a 12-key
     * show and 104 after a 13-key show; with no show yet, or any other length,
     * isLegacySpVersion(lastMessage) chooses 96 or 104. A 96-byte layout is accepted for a
     * 104-byte target and zero-filled at the end; other sizes throw. SneakyThrows lets those
     * checked exceptions out undeclared.
     */
    @SneakyThrows
    @android.webkit.JavascriptInterface
    public void setPinpadLayout(byte[] layout) {


        int SET_LEN = 0;
        // pinLength 0 means no keyboard has been shown in this instance yet.
        if (pinLength == 0) {
            if (DataUtil.isLegacySpVersion(keyStore.lastMessage)) {
                SET_LEN = 96;
                if (layout.length != 96)
                    throw new Exception(I18n.getInstance().localize("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
            } else {
                SET_LEN = 104;
                if (!(layout.length == 96 || layout.length == 104))
                    throw new Exception(I18n.getInstance().localize("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
            }
        } else if (pinLength == 12) {
            SET_LEN = 96;
            if (layout.length != 96)
                throw new Exception(I18n.getInstance().localize("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
        } else if (pinLength == 13) {
            SET_LEN = 104;
            if (!(layout.length == 96 || layout.length == 104))
                throw new Exception(I18n.getInstance().localize("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
        } else {
            if (DataUtil.isLegacySpVersion(keyStore.lastMessage)) {
                SET_LEN = 96;
                if (layout.length != 96)
                    throw new Exception(I18n.getInstance().localize("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
            } else {
                SET_LEN = 104;
                if (!(layout.length == 96 || layout.length == 104))
                    throw new Exception(I18n.getInstance().localize("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
            }
        }

        byte[] pikeyLayout = new byte[SET_LEN];
        // Copies layout.length bytes, so a 96-byte layout into 104 leaves bytes 96 to 103 zero.
        System.arraycopy(layout, 0, pikeyLayout, 0, layout.length);
        int ret;
        // In mode 0 the fixed layout is remapped to the scrambled key order before it is sent;
        // randomKey must already be set.
        if (pinpadMode == 0) {
            byte[] randomkeys = new byte[pikeyLayout.length];

            switchFixToRandomBytes(randomkeys, pikeyLayout, randomKey);

            String randomArrange = HexUtil.toSpacedHex(randomkeys, pikeyLayout.length);

            Logger.logInfo(KeyManager.class, "inputOnlinePin:转换完成的乱序按键位置为 = " + randomArrange);

            ret = securityManager.PedSetKeyLayout(randomkeys, 0);
        } else {
            ret = securityManager.PedSetKeyLayout(pikeyLayout, 0);
        }
        Logger.logInfo(KeyManager.class, "inputOnlinePin:PedSetKeyLayout iret = " + ret);

    }

    /**
     * Only 0 and 1 are accepted. The mode is persisted in TerminalSettings and cached for
     * onKeyboardShow and setPinpadLayout.
     */
    @android.webkit.JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {

        if (mode != 0 && mode != 1)
            throw new Exception(I18n.getInstance().localize("pinpad模式出错", "The pinpad mode went wrong"));

        TerminalSettings.getInstance().setPinpadMode(mode);
        pinpadMode = mode;

    }

    /**
     * Software MAC over 8-byte blocks with keyType 3 (index 11). The XOR of all blocks is turned
     * into 16 hex characters. The first 8 character codes are encrypted, the result is XORed with
     * the last 8 and encrypted again, and the first 8 characters of the final hex string are
     * returned as bytes. Empty data yields no blocks and leaves edate null for toHex, so callers
     * pass at least one byte.
     */
    @android.webkit.JavascriptInterface
    private byte[] mac(byte[] data) throws Exception {

        //得到数据的分块数，每块8字节，最后一块不足8字节时补0
        int mblock = (data.length + 7) / 8;

        int datapoint = 0;

        //一次接受一块的数据
        byte[] block = null;

        //上一次的运算结果
        byte[] edate = null;

        //对每一个数据块进行运算
        for (int i = 0; i < mblock; i++) {

            block = new byte[8];

            if (i != mblock - 1) {
                System.arraycopy(data, datapoint, block, 0, 8);
                datapoint += 8;
            } else {
                System.arraycopy(data, datapoint, block, 0, data.length - datapoint);

            }
            if (i == 0) {
                edate = block;
            } else {


                edate = BlockCipherUtil.xor(edate, block);

            }
        }

        System.out.println("TM2--edate:" + BlockCipherUtil.toHex(edate));


        // edate is 8 bytes, so this range covers all of it; data becomes the 16 ASCII bytes of its
        // hex text.
        data = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(edate, edate.length - 8, edate.length)).getBytes();


        System.out.println("TM2:" + BlockCipherUtil.toHex(data));

        // The first 8 characters of that hex text, as character codes, form the first block to
        // encrypt.
        edate = BlockCipherUtil.subBytes(data, 0, 8);


        String edatastring = BlockCipherUtil.toHex(edate);
        System.out.println("TM3:" + edatastring);
        // keyType 3 routes to fixed index 11 inside encryptData, which also calls checkReady.
        edatastring = encryptData(0x03, edatastring);
        System.out.println("TM4--das:" + edatastring);
        edate = BlockCipherUtil.hexToBytes(edatastring);
        System.out.println("TM4:" + BlockCipherUtil.toHex(edate));
        // XOR with the second 8 characters of the hex text before the second encryption.
        edate = BlockCipherUtil.xor(edate, BlockCipherUtil.subBytes(data, 8, 16));

        String edatestring = BlockCipherUtil.toHex(edate);

        edatestring = encryptData(0x03, edatestring);
        System.out.println("TM5:" + edatestring);

        // The result is text: 8 hex characters of the final ciphertext, not 8 binary bytes.
        data = BlockCipherUtil.subBytes(edatestring.getBytes(), 0, 8);


        return data;
    }

    /**
     * Text front end for loadKey: it checks readiness and null, then hands the whole record string
     * over.
     */
    @JavascriptInterface
    public boolean loadWorkKey(String keyValue) throws Exception {

        Logger.logInfo(KeyManager.class, "loadWorkKey");
        checkReady();

        if (keyValue == null)
            throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));

        return loadKey(keyValue);

    }

    /**
     * Writes a master key at device index nMainKeyIdx through writeTmkKey and reports 0 or 2 to
     * the security service. SneakyThrows lets the null-key exception out undeclared.
     */
    @SneakyThrows
    @JavascriptInterface
    public boolean loadMainKey(int nMainKeyIdx, String keyValue) {
        Logger.logInfo(KeyManager.class, "loadMainKey");
        checkReady();

        if (keyValue == null)
            throw new Exception(I18n.getInstance().localize("key不能为null", "The key cannot be null"));

        // Byte count rounded up for odd text; the array is replaced by the converter's output on
        // the next assignment.
        int keylen = keyValue.length() % 2 + keyValue.length() / 2;
        byte out[] = new byte[keylen];


        out = HexUtil.hexStringToBytes(keyValue, keyValue.length());
        Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + nMainKeyIdx);
        Logger.logInfo(KeyManager.class, "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + out.length);

        //inject the main key into the pos

        if (cipher.writeTmkKey(out, nMainKeyIdx, out.length) != 0) {
            Logger.logInfo(KeyManager.class, "载入主密钥失败");

            try {						   //Try:load mkey Fail
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {

            }

            return false;
        }
        try {
            securityManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {

        }


        return true;
    }

    /**
     * Binary-input MAC. Mode 3 runs mac(byte[]) with keyType 3; modes 0 to 2 use calculateMac at
     * index 2. The first 8 bytes are returned as hex.
     */
    @android.webkit.JavascriptInterface
    public String calcMAC(byte[] data, int mode) throws Exception {

        checkReady();

        if (data == null)
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));

        if ((mode != 0 && mode != 1 && mode != 2 && mode != 3))
            throw new Exception(I18n.getInstance().localize("MAC加密模式错误", "MAC encryption mode error"));


        if (mode == 3) {

            byte[] info = mac(data);
            String text = HexUtil.toSpacedHex(info, info.length);
            Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + text);
            return HexUtil.toHexString(info, 0, info.length);

        } else {
            byte[] indata = new byte[16];
            byte[] outdata = new byte[8];
            // The device writes up to 16 bytes into indata; only the first 8 are returned.
            cipher.calculateMac(2, data.length, data, indata, mode);

            System.arraycopy(indata, 0, outdata, 0, 8);

            String text = HexUtil.toSpacedHex(outdata, 8);
            Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + text);
            return HexUtil.toHexString(outdata, 0, 8);

        }
    }

    /**
     * Pads odd-length hex with '0' and runs the software MAC at device index index.
     */
    @android.webkit.JavascriptInterface
    private byte[] mac(String data, int index) throws Exception {
        byte[] buf;
        if (data.length() % 2 != 0) {
            int len = data.length();
            Logger.logInfo(KeyManager.class, "传入计算mac的数据长度为 " + len + "非整数，需要补齐");
            data = new StringBuilder(data).append('0').toString();
        }
        buf = HexUtil.hexStringToBytes(data, data.length());

        return mac(buf, index);
    }

    /**
     * MAC at a caller-given device index. Mode 3 uses the software scheme, and an exception there
     * gives null; modes 0 to 2 use calculateMac at the same index.
     */
    @android.webkit.JavascriptInterface
    public String calcMAC(String data, int mode, int index) throws Exception {

        checkReady();

        if (data == null)
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));

        if ((mode != 0 && mode != 1 && mode != 2 && mode != 3))
            throw new Exception(I18n.getInstance().localize("MAC加密模式错误", "MAC encryption mode error"));

        if (mode == 3) {
            try {
                byte[] info = mac(data, index);
                return HexUtil.toHexString(info, 0, info.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            byte[] indata = new byte[16];
            byte[] outdata = new byte[8];

            byte[] dat = new byte[data.length() / 2 + data.length() % 2];
            byte[] mdata = data.getBytes();
            dat = BcdUtil.hexToBytes(mdata, 0, mdata.length, false);
            // The same index serves both schemes, unlike calcMACNew, which adds 1 for mode 3.
            cipher.calculateMac(index, dat.length, dat, indata, mode);

            System.arraycopy(indata, 0, outdata, 0, 8);

            String text = HexUtil.toSpacedHex(outdata, 8);
            Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + text);

            return HexUtil.toHexString(outdata, 0, 8);
        }

    }

    /**
     * Track encryption with a caller-chosen key. It uses the same '='-to-'D', length prefix and
     * zero padding as encryptMagTrack.
     */
    @android.webkit.JavascriptInterface
    public String encryptMagTrack(String trackValue, int fmt) throws Exception {

        checkReady();

        if (trackValue == null)
            throw new Exception(I18n.getInstance().localize("data不可为null", "Data cannot be null"));

        String currTrackV = new String(trackValue);

        Logger.logInfo(KeyManager.class, "TrackValue length = " + currTrackV.length());

        PedKeyWriter pedkeywriter = new PedKeyWriter();
        String inData = trackValue.replace('=', 'D');
        Logger.logInfo(KeyManager.class, "等号替换为D以后的数据长度" + inData.length());
        String srcData;

        int len = inData.length();

        String strtmp = null;
        String strLen = String.valueOf(len);
        // Same prefix rule as encryptMagTrack: 4 zero-padded digits above 50 characters, otherwise
        // the bare count.
        if (len > 50) {
            strtmp = DataUtil.padLeftZeros(strLen, 4);
            srcData = strtmp + inData;
        } else {
            srcData = strLen + inData;

        }

        Logger.logInfo(KeyManager.class, "len:" + len);

        Logger.logInfo(KeyManager.class, "加长度以后的数据长度" + srcData.length());
        int flag = srcData.length() % 16;


        if (flag != 0) {
            flag = 16 - flag;
            strtmp = "0000000000000000".substring(0, flag);
            srcData = new StringBuilder(srcData).append(strtmp).toString();
        }


        Logger.logInfo(KeyManager.class, "补0以后的数据长度" + srcData.length());

        byte[] srcDataByte;

        srcDataByte = srcData.getBytes();

        byte[] out = new byte[srcData.length() / 2 + srcData.length() % 2];

        out = HexUtil.hexStringToBytes(srcData, srcData.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + out.length + "]");
        int KeyID = 1;
        int data_len = out.length;
        byte indata[] = new byte[data_len];
        byte outdata[] = new byte[data_len];

        System.arraycopy(out, 0, indata, 0, data_len);

        // fmt is passed where other callers pass the key index, and KeyID = 1 where they pass the
        // encrypt flag.
        pedkeywriter.calculateDes(fmt, data_len, indata, outdata, KeyID);


        String detestEnc = new String(outdata);

        Logger.logInfo(KeyManager.class, "磁道加密后的数据:" + detestEnc);

        String das = HexUtil.toSpacedHex(outdata, data_len);
        Logger.logInfo(KeyManager.class, das);
        String str = HexUtil.toHexString(outdata, 0, data_len);
        return str;
    }

    /**
     * Online PIN with a caller-chosen key index. It resets isInputpin and stoppedpin but not
     * cancelled or pinAborted, and opens no DataUtil transaction. The PAN buffer is built as in
     * inputOnlinePin.
     */
    @JavascriptInterface
    public void inputOnlinePin(String panBlock, byte[] ucSupportedPinLen, int keyIndex) {
        String PinLen = "";
        Logger.logInfo(KeyManager.class, "进入inputOnlinePin");
        Logger.logInfo(KeyManager.class, "panBlock长度为 " + (panBlock == null ? 0 : panBlock.length()));
        checkReady();

        isInputpin = false;
        stoppedpin = false;

        securityManager.registerListener(eventListener);

        for (int i = 0; i < ucSupportedPinLen.length; i++) {

            PinLen += Integer.toString(ucSupportedPinLen[i]);  //设置pin的长度

            if (i < ucSupportedPinLen.length - 1)
                PinLen += ',';

        }

        Logger.logInfo(KeyManager.class, "设置长度为 " + PinLen);
        String cardNo = keyStore.aidStore.getPinpadMode();

        Logger.logInfo(KeyManager.class, "设置卡号长度为 " + (cardNo == null ? 0 : cardNo.length()));
        if (panBlock == null) {
            panBlock = "0000000000000000";

        } else if (panBlock.length() < 13) {
            // "%%0%dd" with 16 - length builds a format such as "%011d", giving the same zero
            // padding as in inputOnlinePin.
            String como = String.format("%%0%dd", 16 - panBlock.length());
            como = String.format(como, 0);
            panBlock = como + panBlock;
        }
        // 取校验位之前的12位卡号
        panBlock = panBlock.substring((panBlock.length() - 13), (panBlock.length() - 1));

        byte[] PinBlock = new byte[0x18];
        int size = 16 - panBlock.length();
        for (int i = 0; i < size; i++)
            panBlock = "0" + panBlock;

        System.arraycopy(panBlock.getBytes(), 0, PinBlock, 0, 16);
        System.arraycopy(new byte[8], 0, PinBlock, 16, 8);


        // Fixed 60-second timeout; the result arrives through onPedPinBlockRet.
        int iRet = securityManager.PedGetPinBlock(0x01, keyIndex, 0x00000000, 60_000, PinBlock, PinLen);

        Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);

    }

    /**
     * Same scheme as mac(byte[]), but both encryptions go through encryptDataByindex at the given
     * device index. calcMACByArea passes 63, calcMACNew computeKeyIndex(4, keyid)+1, and
     * calcMAC(String, int, int) its own index.
     */
    @android.webkit.JavascriptInterface
    private byte[] mac(byte[] data, int index) throws Exception {

        //得到数据的分块数，每块8字节，最后一块不足8字节时补0
        int mblock = (data.length + 7) / 8;

        int datapoint = 0;

        //一次接受一块的数据
        byte[] block = null;

        //上一次的运算结果
        byte[] edate = null;

        //对每一个数据块进行运算
        for (int i = 0; i < mblock; i++) {

            block = new byte[8];

            if (i != mblock - 1) {
                System.arraycopy(data, datapoint, block, 0, 8);
                datapoint += 8;
            } else {
                System.arraycopy(data, datapoint, block, 0, data.length - datapoint);

            }
            if (i == 0) {
                edate = block;
            } else {


                edate = BlockCipherUtil.xor(edate, block);

            }
        }

        System.out.println("TM2--edate:" + BlockCipherUtil.toHex(edate));

        data = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(edate, edate.length - 8, edate.length)).getBytes();


        System.out.println("TM2:" + BlockCipherUtil.toHex(data));

        edate = BlockCipherUtil.subBytes(data, 0, 8);


        String edatastring = BlockCipherUtil.toHex(edate);

        System.out.println("TM3:" + edatastring);

        System.out.println("encryptDataByindex:[index] = " + index + " [data] = " + edatastring);

        // encryptDataByindex does not call checkReady, so this path depends on its callers having
        // done so.
        edatastring = encryptDataByindex(index, edatastring);

        System.out.println("TM4--das:" + edatastring);



        edate = BlockCipherUtil.hexToBytes(edatastring);
        System.out.println("TM4:" + BlockCipherUtil.toHex(edate));


        edate = BlockCipherUtil.xor(edate, BlockCipherUtil.subBytes(data, 8, 16));

        String edatestring = BlockCipherUtil.toHex(edate);

        edatestring = encryptDataByindex(index, edatestring);
        System.out.println("TM5:" + edatestring);


        data = BlockCipherUtil.subBytes(edatestring.getBytes(), 0, 8);


        return data;
    }
}
