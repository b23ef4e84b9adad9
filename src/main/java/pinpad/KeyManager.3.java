package pinpad;

import android.util.Log;
import android.webkit.JavascriptInterface;
import bridge.JsBridgeBase;
import callbacks.PinCallback;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import app.emv.DataUtil;
import app.emv.HexUtil;
import app.emv.PedKeyWriter;
import emv.PersistFileUtil;
import app.emv.TerminalSettings;
import i18n.I18n;
import app.log.Logger;

// 安全管理
public class KeyManager extends JsBridgeBase {

    private PinCallback callback = null;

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

    private int maxKeyLength = 64;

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

        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(keyId, "mkid", 1);
        checkMax(keyId, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, keyId, keyType)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().translate("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];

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
                if (!loadTakArea(area, keyId)) {
                    return null;
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            default:
                throw new Exception(I18n.getInstance().translate("keyType不存在", "KeyType does not exist"));

        }

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * 按密钥索引加密数据
     */
    @JavascriptInterface
    public String encryptDataByindex(int index, String data) throws Exception {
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
        ensureReady();
        checkNotNull(data, "data");

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];


        switch (keyType) {
            case 1:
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
                throw new Exception(I18n.getInstance().translate("keyType不存在", "KeyType does not exist"));
        }

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * SM4密文数据加密
     */
    @JavascriptInterface
    public String encryptDataSM4(int index, String data) {
        ensureReady();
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
        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, mkid, keyType)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().translate("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] orginalData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcdData = HexUtil.hexStringToBytes(data, data.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));
        byte[] encodeData = new byte[bcdData.length];


        switch (keyType) {
            case 1:
                if (!loadTpkSm4OfArea(area, mkid)) {// 加载SM4的PIN
                    throw new Exception(I18n.getInstance().translate("载入tpk失败", "Load TPK failure"));
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            case 2:
                if (!loadTekAreaSM4(area, mkid)) {
                    throw new Exception(I18n.getInstance().translate("载入tek失败", "Failed to load tek"));
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            case 3:
                if (!loadTakAreaSM4(area, mkid)) {
                    throw new Exception(I18n.getInstance().translate("载入tak失败", "Failed to load tak"));
                }

                cipher.calculateDes(63, bcdData.length, bcdData, encodeData, 1);
                break;
            default:
                throw new Exception(I18n.getInstance().translate("keyType不存在", "KeyType does not exist"));

        }

        Logger.logInfo(KeyManager.class, "加密后的数据:" + HexUtil.toSpacedHex(encodeData, encodeData.length));

        return HexUtil.toHexString(encodeData, 0, encodeData.length);
    }

    /**
     * 加密磁道数据
     */
    @JavascriptInterface
    public String encryptMagTrack(String data) throws Exception {
        ensureReady();

        if (data == null) {
            throw new Exception(I18n.getInstance().translate("data不可为null", "Data cannot be null"));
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
            throw new Exception(I18n.getInstance().translate("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        // 载入TEK
        if (!loadTekArea(area, mkid)) {
            throw new Exception(I18n.getInstance().translate("载入TEK失败", "Failed to load TEK"));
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
        ensureReady();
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
        checkNotNull(data, "data");

        checkMin(area, "area", 1);
        checkMax(area, "area", 60);

        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);

        // 鉴权
        if (!OwnerPermission(area, mkid, 6)) {
            Logger.logError(KeyManager.class, "用户非法，请添加owner列表");
            throw new Exception(I18n.getInstance().translate("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        // 载入TEK
        if (!loadTekAreaSM4(area, mkid)) {
            throw new Exception(I18n.getInstance().translate("载入TEK失败", "Failed to load TEK"));
        }

        String TrackValue = new String(data);
        Logger.logInfo(KeyManager.class, "TrackValue = " + TrackValue);

        PedKeyWriter pedKeyWriter = new PedKeyWriter();
        String srcData = data;

        srcData = srcData.replace('=', 'D');
        Logger.logInfo(KeyManager.class, "等号替换为D以后的数据srcData" + srcData);
        int len = srcData.length();

        if (len % 2 != 0) {
            srcData += "0";
            len += 1;
        }

        Logger.logInfo(KeyManager.class, "len:" + len);
        Logger.logInfo(KeyManager.class, "补0以后的数据srcData" + srcData);
        byte[] bcdData = HexUtil.hexStringToBytes(srcData, srcData.length());
        Logger.logInfo(KeyManager.class, "bcdData[" + bcdData.length + "] :" + HexUtil.toSpacedHex(bcdData, bcdData.length));

        byte[] enc_data_src = new byte[16];
        HexUtil.fillBytes(enc_data_src, (byte) 0xFF, 16);

        if (bcdData.length >= 17) {
            System.arraycopy(bcdData, bcdData.length - 17, enc_data_src, 0, 16);
        } else {
            System.arraycopy(bcdData, 0, enc_data_src, 0, bcdData.length - 1);
        }

        byte[] encodeData = new byte[16];

        String str = HexUtil.toHexString(enc_data_src, 0, 16);
        Logger.logInfo(KeyManager.class, "enctrack " + str);

        pedKeyWriter.calculateDes(63, len, enc_data_src, encodeData, 1);
        String encstr = HexUtil.toHexString(encodeData, 0, 16);
        Logger.logInfo(KeyManager.class, "enCodeTrack " + encstr);
        return HexUtil.toHexString(encodeData, 0, 16);
    }

    /**
     * 擦除密钥数据
     */
    @JavascriptInterface
    public boolean format() {
        int iRet = cipher.eraseKeys();
        try {
            PersistFileUtil.deleteAllPersistFiles();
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
        securityManager.registerListener(eventListener);
        cancelled = false;
        pinAborted = false;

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
}
