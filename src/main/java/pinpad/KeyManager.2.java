package pinpad;

import android.webkit.JavascriptInterface;

import app.emv.BcdUtil;
import app.emv.HexUtil;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;

import callbacks.PinCallback;

import com.pos.sdk.security.PosSecurityManager;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import bridge.JsBridgeBase;
import i18n.I18n;

@SuppressWarnings({ "all", "java:S110", "java:S5413", "java:S3776", "java:S6541", "java:S7805" })
public class KeyManager extends JsBridgeBase {

    private PinCallback callback = null;
    // Accepted key type values
    private static final int[] keyTypes;

    /**
     * 加/解密处理类
     */
    private PedKeyWriter cipher = new PedKeyWriter();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    private TerminalSettings keyStore = TerminalSettings.getInstance();
    private SecurityEventListener eventListener = new SecurityEventListener();
    private int defaultKeyType = 1;
    private byte[] cachedKey = null;

    private String clickAction = "android.intent.action.CLICK";

    private int counter = 0;

    private boolean cancelled = false;

    private boolean pinAborted = false;


    @JavascriptInterface

    public boolean addKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        checkNotNull(ownerPackName, "ownerPackName");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        checkOneOf(keyType, "keyType", keyTypes);
        List<Object> ownerList = emv.KeyManager.readOwnerList(buildKeyId(area, keyType, mkid), keyType);
        if (ownerList != null) {
            if (!ownerList.contains(ownerPackName)) {
                ownerList.add(ownerPackName);
            }
        } else {
            ownerList = new ArrayList<>();
            ownerList.add(ownerPackName);
        }
        return emv.KeyManager.saveOwnerList(buildKeyId(area, keyType, mkid), keyType, ownerList);
    }


    @JavascriptInterface
    public String calcMAC(String data, int mac_mode) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().select("data不可为null", "Data cannot be null"));
        }
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            throw new Exception(I18n.getInstance().select("MAC加密模式错误", "MAC encryption mode error"));
        }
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
        cipher.calculateMac(2, decryBuf.length, decryBuf, mackey, mac_mode);
        System.arraycopy(mackey, 0, macbyte, 0, 8);
        Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + HexUtil.toSpacedHex(macbyte, macbyte.length));
        return HexUtil.toHexString(macbyte, 0, macbyte.length);
    }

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
            throw new Exception(I18n.getInstance().select("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (!OwnerPermission(area, mkid, 4)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().select("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!loadTakArea(area, mkid)) {
            throw new Exception(I18n.getInstance().select("载入TAK失败", "Failed to load TAK"));
        }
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

    @JavascriptInterface
    public String calcMACNew(int keyid, String data, int mac_mode) throws Exception {
        checkReady();
        checkNotNull(data, "data");
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            throw new Exception(I18n.getInstance().select("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (mac_mode == 3) {
            try {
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

    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int keyid, String data, int mac_mode) throws Exception {

        checkNotNull(data, "data");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(keyid, "mkid", 1);
        checkMax(keyid, "mkid", 1000);
        if (!(mac_mode == 0 || mac_mode == 1 || mac_mode == 2 || mac_mode == 3)) {
            Logger.logException(KeyManager.class, new Exception("MAC加密模式错误"));
            throw new Exception(I18n.getInstance().select("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (!OwnerPermission(area, keyid, 4)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().select("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!loadTakAreaSM4(area, keyid)) {
            throw new Exception(I18n.getInstance().select("载入TAK失败", "Failed to load TAK"));
        }
        if (mac_mode == 3) {
            try {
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

    @JavascriptInterface
    public String decryptData(int keyType, String data) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().select("data不可为null", "Data cannot be null"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().select("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used to decrypt"));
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
                throw new Exception(I18n.getInstance().select("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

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
        if (!OwnerPermission(area, keyid, keyType)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().select("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().select("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            case 3:
                if (loadTakArea(area, keyid)) {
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
                throw new Exception(I18n.getInstance().select("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    @JavascriptInterface
    public String decryptDataByindex(int index, String data) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().select("data不可为null", "Data cannot be null"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] decryData = new byte[bcdData.length];
        cipher.calculateDes(index, bcdData.length, bcdData, decryData, 0);
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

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
                throw new Exception(I18n.getInstance().select("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            case 2:
                cipher.calculateDes(computeKeyIndex(6, keyid) + 1, bcdData.length, bcdData, decryData, 0);
                break;
            case 3:
                cipher.calculateDes(computeKeyIndex(4, keyid) + 1, bcdData.length, bcdData, decryData, 0);
                break;

            default:
                throw new Exception(I18n.getInstance().select("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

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

    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int keyid, int keyType, String data) throws Exception {

        checkNotNull(data, "data");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(keyid, "mkid", 1);
        checkMax(keyid, "mkid", 1000);
        if (!OwnerPermission(area, keyid, keyType)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().select("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        byte[] data2 = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] decryData = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(I18n.getInstance().select("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            case 3:
                if (loadTakAreaSM4(area, keyid)) {
                    cipher.calculateDes(63, bcdData.length, bcdData, decryData, 0);
                } else {
                    throw new Exception(I18n.getInstance().select("载入tak失败", "Failed to load tak"));
                }
                break;
            case 2:
                if (loadTekAreaSM4(area, keyid)) {
                    cipher.calculateDes(63, bcdData.length, bcdData, decryData, 0);
                } else {
                    throw new Exception(I18n.getInstance().select("载入tek失败", "Failed to load tek"));
                }
                break;

            default:
                throw new Exception(I18n.getInstance().select("keyType不存在", "KeyType does not exist"));
        }
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        checkNotNull(ownerPackName, "ownerPackName");
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        checkOneOf(keyType,
                "keyType", keyTypes);
        List<Object> ownerList = emv.KeyManager.readOwnerList(buildKeyId(area, keyType, mkid), keyType);
        if (ownerList != null) {
            Logger.logError(KeyManager.class, "删除之前的owner " + ownerList.toString());
            ownerList.remove(ownerPackName);
            Logger.logError(KeyManager.class, "删除之后的owner " + ownerList.toString());
        }
        return true;
    }

    @JavascriptInterface
    public String encryptData(int keyType, String data) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(I18n.getInstance().select("data不可为null", "Data cannot be null"));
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
                throw new Exception(I18n.getInstance().select("keyType不存在", "KeyType does not exist"));
        }
        String dataStr = HexUtil.toSpacedHex(decryData, decryData.length);
        Logger.logInfo(KeyManager.class, "加密后的数据:" + dataStr);
        return HexUtil.toHexString(decryData, 0, decryData.length);
    }

}
