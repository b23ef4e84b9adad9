package pinpad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import app.emv.BlockCipherUtil;
import app.emv.HexUtil;
import emv.KeyFileStore;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;
import app.log.Logger;
import callbacks.PinCallback;
import bridge.JsBridgeBase;
import i18n.I18n;

import com.pos.sdk.security.PosSecurityManager;

public class KeyManager extends JsBridgeBase {
    private PinCallback callback = null;
    private PedKeyWriter cipher = new PedKeyWriter();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    private TerminalSettings keyStore = TerminalSettings.getInstance();
    private KeyManager.SecurityEventListener eventListener = new KeyManager.SecurityEventListener();
    private int defaultKeyType = 1;
    private static final int[] keyTypes = new int[]{1, 4, 5, 6, 2, 3, 9, 0};
    private byte[] cachedKey = null;
    private String clickAction = "android.intent.action.CLICK";
    private int counter = 0;
    private boolean cancelled = false;
    private boolean pinAborted = false;

    private int keyCountLimit = 6;
    private int maxKeyLength = 64;
    private int chunkSize = maxKeyLength / keyCountLimit;

    public KeyManager(Context context) {
        this.context = context;

        cipher.setRetryInterval(10);

        Logger.logError(KeyManager.class, "获取PinpadBinder");

        defaultKeyType = TerminalSettings.getInstance().getPinpadMode();

        try {
            KeyFileStore.ensureEncKey();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            Logger.logError(KeyManager.class, "创建Enc文件失败 " + msg);
        }

    }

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

        if (mkid >= 1 && mkid <= this.chunkSize) {
            Logger.logInfo(KeyManager.class, "mkid:" + mkid + " keytype:" + purpose + " keyid:" + keyCode);
            return keyCode;
        } else {
            Logger.logError(KeyManager.class, "主密钥索引非法!");
            return -1;
        }
    }

    private int buildKeyId(int area, int keyType, int mkid) {
        Logger.logInfo(KeyManager.class, "getKeyIndex");
        checkAllowed(keyType, "keyType", keyTypes);
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        checkMin(mkid, "mkid", 1);
        checkMax(mkid, "mkid", 1000);
        int keyId = area;
        if (keyType != 1) {
            keyId = (area - 1) * 1000 + mkid;
        }

        Logger.logInfo(KeyManager.class, "keyid:" + keyId);
        return keyId;
    }

    private boolean loadMainKey2(int mkid, String key, String kcv) {
        // checked exceptions are passed on without being declared
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");
            if(key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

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

            if(this.cipher.loadMasterKey(outkey, mkid, outkey.length, kcvout) != 0) {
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

    private boolean loadTlk(int mkid, String key) {
        Logger.logInfo(KeyManager.class, "loadTlk");
        if(key == null) {
            return false;
        } else {

            checkString(key, "key");
            byte[] outkey = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDLtlk索引为:" + mkid);
            int ret = cipher.loadTlk(outkey, 61, outkey.length);
            if(ret != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败 " + ret);
                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                    ;
                }
                return false;
            } else {
                KeyFileStore.saveKeyString(mkid, 1, key);

                try {
                    securityManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                    ;
                }
                return true;
            }
        }
    }

    private boolean loadTlkSM4(int mkid, String key) {
        Logger.logInfo(KeyManager.class, "loadTlkSM4");
        if(key == null) {
            return false;
        } else {

            checkString(key, "key");
            byte[] outkey = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDLtlk索引为:" + mkid);
            int ret = cipher.loadTlkSm4(outkey, 61, outkey.length);
            if(ret != 0) {
                Logger.logInfo(KeyManager.class, "载入主密钥失败 " + ret);
                try {
                    securityManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                    ;
                }
                return false;
            } else {
                KeyFileStore.saveKeyString(mkid, 1, key);

                try {
                    securityManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                    ;
                }
                return true;
            }
        }
    }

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

    private byte[] computeMacBytes(byte[] bytesData, int mkid) throws Exception {
        String bytesString = HexUtil.toHexString(bytesData, 0, bytesData.length);

        Logger.logInfo(KeyManager.class, "唯一标识计算数据bytes " + " " + bytesString);

        int ret2 = (bytesData.length + 16 - 1) / 16;
        int ret3 = 0;
        byte[] strData2 = null;

        for(int i = 0; i < ret2; ++i) {
            byte[] src = new byte[16];
            if(i != ret2 - 1) {
                System.arraycopy(bytesData, ret3, src, 0, 16);
                ret3 += 16;
            } else {
                System.arraycopy(bytesData, ret3, src, 0, bytesData.length - ret3);
            }

            if(i != 0) {
                strData2 = BlockCipherUtil.xor(strData2, src);
            } else {
                strData2 = src;
            }
        }
        System.out.println("TM2--edate:" + BlockCipherUtil.toHex(strData2));
        byte[] hexBytes = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(strData2, 0, 16)).getBytes();
        System.out.println("TM2:" + BlockCipherUtil.toHex(hexBytes));
        String block = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(hexBytes, 0, 16));
        System.out.println("TM3:" + block);
        String das = encryptDataByindex(mkid, block);
        System.out.println("TM4--das:" + das);
        byte[] dasbyte = BlockCipherUtil.fromHex(das);
        System.out.println("TM4:" + BlockCipherUtil.toHex(dasbyte));
        dasbyte = BlockCipherUtil.xor(dasbyte, BlockCipherUtil.subBytes(hexBytes, 16, 32));
        das = encryptDataByindex(mkid, BlockCipherUtil.toHex(dasbyte));
        System.out.println("TM5:" + das);
        hexBytes = das.getBytes();
        return BlockCipherUtil.subBytes(hexBytes, 0, 8);
    }

    private boolean loadTakOfArea(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

        if (area == 0) {
            return false;
        } else if (!this.loadTmkOfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 4, mkid);
            String tak = KeyFileStore.loadKeyString(keyid, 4);

            byte[] bytesDatas = HexUtil.hexStringToBytes(tak, tak.length());
            Logger.logInfo(KeyManager.class, "TAK = " + tak);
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

    private boolean loadTakAreaSM4(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

        if (!this.loadTmkSm4OfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 4, mkid);
            String tak = KeyFileStore.loadKeyString(keyid, 4);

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

    private boolean loadTekArea(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

        if (area == 0) {
            return false;
        } else if (!this.loadTmkOfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 6, mkid);
            String tek = KeyFileStore.loadKeyString(keyid, 6);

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

    private boolean loadTekAreaSM4(int area, int mkid) throws Exception {
        Logger.logInfo(KeyManager.class, "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

        if (!this.loadTmkSm4OfArea(area, mkid)) {
            throw new Exception(I18n.getInstance().localize("载入TMK失败", "Failed to load TMK"));
        } else {
            Logger.logInfo(KeyManager.class, "载入TMK成功");

            int keyid = buildKeyId(area, 6, mkid);
            String tek = KeyFileStore.loadKeyString(keyid, 6);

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

    @JavascriptInterface
    private boolean loadKey(String keyData) {
        ensureReady();
        if (keyData.length() < 55) {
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
            int dataStart = offset + 4;
            String strData = keyData.substring(dataStart, dataStart + 32);
            int chkStart = offset + 38;
            String strChk = keyData.substring(chkStart, chkStart + 16);
            byte[] dataBytes = HexUtil.hexStringToBytes(strData, strData.length());
            byte[] chkBytes = HexUtil.hexStringToBytes(strChk, strChk.length());
            Logger.logInfo(KeyManager.class, "strData :" + strData);
            Logger.logInfo(KeyManager.class, "strChk :" + strChk);
            if (remaining.startsWith("97")) {
                Logger.logInfo(KeyManager.class, " 准备载入97密钥");
                ret = cipher.load97Key(1, dataBytes, 16, chkBytes);
                Logger.logInfo(KeyManager.class, " iRet97>>>>>>>>>" + ret);
            }
            if (remaining.startsWith("98")) {
                Logger.logInfo(KeyManager.class, " 准备载入98密钥");
                ret = cipher.load98Key(1, dataBytes, 16, chkBytes);
                Logger.logInfo(KeyManager.class, "iRet98>>>>>>>>>" + ret);
            }
            if (remaining.startsWith("99")) {
                Logger.logInfo(KeyManager.class, " 准备载入99密钥");
                ret = cipher.load99Key(1, dataBytes, 16, chkBytes);
                Logger.logInfo(KeyManager.class, "iRet99>>>>>>>>>" + ret);
            }
            if (ret != 0) {
                return false;
            }
            offset += 54;
            remaining = keyData.substring(offset, keyData.length());
        }
        return true;
    }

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

    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkId, int keyType, int keyId, byte[] keyValue, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadWorkKeyBytes tmkid = " + tmkId + " keytype = " + keyType + " keyid = " + keyId);
        ensureReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));
        }
        byte[] kcvBuf = new byte[5];
        int ret;
        if (kcv != null) {
            kcvBuf[0] = 4;
            System.arraycopy(kcv, 0, kcvBuf, 1, 4);
            String keyHex = HexUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[bufIn]:" + keyHex);
            String kcvHex = HexUtil.bytesToHex(kcvBuf, 5);
            Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[bufchk]:" + kcvHex);
            ret = cipher.loadWorkKey(keyType, keyId, tmkId, keyValue, 1, kcvBuf);
        } else {
            String keyHex = HexUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[bufIn]:" + keyHex);
            ret = cipher.loadWorkKey(keyType, keyId, tmkId, keyValue, 0, kcv);
        }
        Logger.logInfo(KeyManager.class, "loadWorkKeyBytes[iRet]:" + ret);
        return ret == 0;
    }

    private boolean loadTlkOfArea(int area) {
        Logger.logInfo(KeyManager.class, "LoadTlkOfArea [area] = " + area);
        if (area == 0) {
            return false;
        }
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        String tlk = KeyFileStore.loadKeyString(area, 1);
        if (tlk != null) {
            byte[] tlkBytes = HexUtil.hexStringToBytes(tlk, tlk.length());
            if (LoadKey(0, 0, 2, 61, tlkBytes.length, tlkBytes, 0, new byte[5])) {
                return true;
            }
        }
        return false;
    }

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

    private boolean loadTlkSm4OfArea(int area) {
        Logger.logInfo(KeyManager.class, "LoadTlkOfArea [area] = " + area);
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
        String tlk = KeyFileStore.loadKeyString(area, 1);
        if (tlk != null) {
            byte[] tlkBytes = HexUtil.hexStringToBytes(tlk, tlk.length());
            if (LoadKeySM4(0, 0, 2, 61, tlkBytes.length, tlkBytes, 0, new byte[5])) {
                return true;
            }
        }
        return false;
    }
}
