package app.pinpad;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import app.bridge.JsBridgeBase;
import app.emv.DesUtil;
import app.emv.HexUtil;
import app.emv.KeyStorage;
import app.emv.PedKeyWriter;
import app.emv.Sm4Util;
import app.emv.TerminalSettings;
import app.i18n.I18n;
import app.log.Logger;
import callbacks.PinCallback;

import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import java.util.List;

public class KeyManager extends JsBridgeBase {

    private int defaultKeyType = 1;
    private static final int[] keyTypes;
    private PedKeyWriter cipher = new PedKeyWriter();
    private String clickAction = "android.intent.action.CLICK";
    private int keyCountLimit = 6;
    private int maxKeyLength = 64;
    private int chunkSize = maxKeyLength / keyCountLimit;
    private TerminalSettings keyStore = TerminalSettings.getInstance();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    private SecurityEventListener eventListener = new SecurityEventListener();
    private byte[] cachedKey = null;
    private PinCallback callback = null;

    private boolean loadTmkOfArea(int nArea, int mkid) {
        Logger.logInfo(KeyManager.class, "LoadTmkOfArea [area] = " + nArea + " [mkid] = " + mkid);
        if (0 == nArea)
            return false;
        
        checkMin(nArea, "area", 1);
        checkMax(nArea, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        String key = KeyStorage.loadKeyString(buildKeyId(nArea, 2, mkid), 2);
        Logger.logInfo(KeyManager.class, nArea + "区域TMK = " + (key == null ? null : "***"));
        if (key != null) {
            if (key.startsWith("havetlk")) {
                loadTlkOfArea(nArea);
                String[] tmklist = key.split("&");
                Logger.logInfo(KeyManager.class, "tmklist.length = " + tmklist.length);
                String strlist = tmklist.toString();
                Logger.logInfo(KeyManager.class, "tmklist.toString = " + strlist);
                // [1] key data, [2] check value
                if (tmklist.length == 3) {
                    Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                    Logger.logInfo(KeyManager.class, "tmklist[1] = " + tmklist[1]);
                    Logger.logInfo(KeyManager.class, "tmklist[2] = " + tmklist[2]);
                    byte[] keyStr = HexUtil.hexStringToBytes(tmklist[1], tmklist[1].length());
                    byte[] cv = HexUtil.hexStringToBytes(tmklist[2], tmklist[2].length());
                        
                    if (LoadKey(2, 61, 2, 62, keyStr.length, keyStr, 1, cv)) {
                        return true;
                    }
                } else {
                    if (tmklist.length != 2) {
                        return false;
                    } else {
                        Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                        Logger.logInfo(KeyManager.class, "tmklist[1] = " + tmklist[1]);
                        byte[] keyStr = HexUtil.hexStringToBytes(tmklist[1], tmklist[1].length());
                        byte[] cv = new byte[5];
                        if (LoadKey(2, 61, 2, 62, keyStr.length, keyStr, 0, cv)) {
                            return true;
                        }
                    }
                }
            } else {
                byte[] keyStr = HexUtil.hexStringToBytes(key, key.length());
                byte[] cv = new byte[5];
                if (LoadKey(0, 0, 2, 62, keyStr.length, keyStr, 0, cv)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean loadTmkSm4OfArea(int nArea, int mkid) {
        Logger.logInfo(KeyManager.class, "LoadTmkSM4OfArea [area] = " + nArea + " [mkid] = " + mkid);
        
        checkMin(nArea, "area", 1);
        checkMax(nArea, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        String key = KeyStorage.loadKeyString(buildKeyId(
                nArea, 2, mkid), 2);
        Logger.logInfo(KeyManager.class, nArea + "区域TMK = " + (key == null ? null : "***"));
        if (key != null) {
            if (key.startsWith("havetlk")) {
                loadTlkOfAreaSM4(nArea);
                String[] tmklist = key.split("&");
                Logger.logInfo(KeyManager.class, "tmklist.length = " + tmklist.length);
                String strlist = tmklist.toString();
                Logger.logInfo(KeyManager.class, "tmklist.toString = " + strlist);
                if (tmklist.length == 3) {
                    Logger.logInfo(KeyManager.class, "tmklist[0] = " + tmklist[0]);
                    Logger.logInfo(KeyManager.class, "tmklist[1] = " + tmklist[1]);
                    Logger.logInfo(KeyManager.class, "tmklist[2] = " + tmklist[2]);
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
                        Logger.logInfo(KeyManager.class, "tmklist[1] = " + tmklist[1]);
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

    private boolean loadTpkOfArea(int nArea, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTpkOfArea [area] = " + nArea + " [mkid] = " + mkid);
        if (0 == nArea)
            return false;
        
        if (!loadTmkOfArea(nArea, mkid)) {
            throw new Exception(I18n.getInstance().text("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");
            String key = KeyStorage.loadKeyString(buildKeyId(
                    nArea, 3, mkid), 3);
            byte[] keyStr = HexUtil.hexStringToBytes(key, key.length());
            byte[] cv = new byte[5];
            Logger.logInfo(KeyManager.class, "TPK = " + key);
            LoadKey(2, 62, 5, 63, keyStr.length, keyStr, 0, cv);
            boolean ret = LoadKey(2, 62, 3, 62, keyStr.length, keyStr, 0, cv);
            Logger.logInfo(KeyManager.class, "ret = " + ret);
            if (ret) {
                return true;
            }

            return false;
        }
    }

    private boolean loadTpkSm4OfArea(int nArea, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTpkSM4OfArea [area] = " + nArea + " [mkid] = " + mkid);
        if (!loadTmkSm4OfArea(nArea, mkid)) {
            throw new Exception(I18n.getInstance().text("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");
            String key = KeyStorage.loadKeyString(buildKeyId(
                    nArea, 3, mkid), 3);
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

    @JavascriptInterface
    private void switchFixToRandomBytes(byte[] out, byte[] fix, byte[] random) {
        Logger.logInfo(KeyManager.class, "switchFixToRandomBytes");

        String rand = HexUtil.toSpacedHex(random, random.length);
        Logger.logInfo(KeyManager.class, "random>>>" + rand);
        System.arraycopy(fix, 0, out, 0, fix.length);

        rand = HexUtil.toSpacedHex(out, out.length);
        Logger.logInfo(KeyManager.class, "step1>>>" + rand);

        for (int i = 0; i < random.length; i++) {
            if (i != 9 && i <= 10) {
                Logger.logInfo(KeyManager.class, "i = " + i + " random[i] = " + random[i]);
                // digit '0' selects the block at offset 72
                int pos1 = random[i] - '0' != 0 ? (random[i] - '0' - 1) * 8 : 72;
                int pos = (random[i] - '0' - 1) * 8;
                Logger.logInfo(KeyManager.class, "pos = " + pos);
                System.arraycopy(fix, pos1, out, i * 8, 8);
            }
        }
    }

    @JavascriptInterface
    public void ClosePinpad() {
        this.securityManager.PedCancelPinBlock();
    }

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

        if (arrCv != null) {
            String str1 = HexUtil.toSpacedHex(arrCv, arrCv.length);
            Logger.logInfo(KeyManager.class, "aucCheckBufIn:" + str1);
            aucCheckBuf[0] = 0x04;
            System.arraycopy(arrCv, 0, aucCheckBuf, 1, 4);
        }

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

    @JavascriptInterface
    public boolean OwnerPermission(int nArea, int mkid, int nKeyType) {
        checkMin(nArea, "area", 1);
        checkMax(nArea, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        checkOneOf(nKeyType, "keyType", KeyManager.keyTypes);


        List<Object> keyOwnerList = KeyStorage.readOwnerList(buildKeyId(nArea, nKeyType, mkid), nKeyType);
        if (keyOwnerList != null && keyOwnerList.size() > 0) {
            if (!keyOwnerList.contains(TerminalSettings.getInstance().callerInfo.ownerId)) {
                String call = TerminalSettings.getInstance().callerInfo.ownerId;
                Logger.logError(KeyManager.class, "[area] " + nArea + " [mkid] " + mkid + " [keyType] " + nKeyType +"密钥owner设置，不包含"+call);
                return false;
            }
        }

        return true;
    }

    @JavascriptInterface
    public void PinBeepStart() {
        this.context.sendBroadcast(new Intent(this.clickAction));
    }

    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int nArea, int nTmkIdx, String Key) throws Exception {
        Logger.logInfo(KeyManager.class, "UpdateMainKeyByArea");
        checkNotNull(Key, "key");

        String key = KeyStorage.loadKeyString(buildKeyId(nArea, 2, nTmkIdx), 2);

        if (key == null) {
            throw new Exception(I18n.getInstance().text("主密钥未载入,无法update,第一次写入明文请使用loadMainKeyByArea接口",
                    "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        } else {
            Logger.logInfo(KeyManager.class, "原tmk明文为 ***");
            Logger.logInfo(KeyManager.class, "待更新key为  " + Key);
            if (key.startsWith("havetlk")) {
                throw new Exception(I18n.getInstance().text("此接口无法支持存在顶层TLK情况下的TMK更新",
                        "This interface cannot support TMK updates with top-level TLK"));
            }

            // 将密文密钥用原TMK解密成明文
            String seckey = DesUtil.crypt(Key, key, 1);
            Logger.logInfo(KeyManager.class, "解密完密钥为  ***");
            return loadMainKeyByArea(nArea, nTmkIdx, seckey);

        }
    }

    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int nArea, int nTmkIdx, String str) throws Exception {
        Logger.logInfo(KeyManager.class, "UpdateMainKeySM4ByArea");
        checkNotNull(str, "key");
        checkEquals(str.length(), "key.length()", 32);

        String key = KeyStorage.loadKeyString(buildKeyId(nArea, 2, nTmkIdx), 2);

        if (key == null) {
            throw new Exception(I18n.getInstance().text("主密钥未载入,无法update,第一次写入明文请使用loadMainKeyByArea接口",
                    "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        } else {
            Logger.logInfo(KeyManager.class, "原tmk明文为 ***");
            Logger.logInfo(KeyManager.class, "待更新key为  " + str);
            if (key.startsWith("havetlk")) {
                throw new Exception(I18n.getInstance().text("此接口无法支持存在顶层TLK情况下的TMK更新",
                        "This interface cannot support TMK updates with top-level TLK"));
            }
            byte[] seckey = Sm4Util.decrypt(HexUtil.hexStringToBytes(str, str.length()), HexUtil.hexStringToBytes(key, key.length()));
            Logger.logInfo(KeyManager.class, "解密完密钥为  ***");
            return loadMainKeySM4ByArea(nArea, nTmkIdx, HexUtil.toHexString(seckey, 0, seckey.length));
        }

    }

}
