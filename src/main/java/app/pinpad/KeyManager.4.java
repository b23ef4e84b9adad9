package app.pinpad;

import android.webkit.JavascriptInterface;
import app.bridge.JsBridgeBase;
import app.emv.HexUtil;
import app.emv.KeyStorage;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;
import app.i18n.I18n;
import app.log.Logger;
import callbacks.PinCallback;

import com.pos.sdk.security.PosSecurityManager;

public class KeyManager extends JsBridgeBase {
    private static final int[] keyConfig;
    private PinCallback callback = null;
    private PedKeyWriter cipher = new PedKeyWriter();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    private TerminalSettings keyStore = TerminalSettings.getInstance();
    private KeyManager.SecurityEventListener eventListener = new KeyManager.SecurityEventListener();
    private int defaultKeyType = 1;
    private byte[] cachedKey = null;
    private String clickAction = "android.intent.action.CLICK";
    private int maxKeyLength = 64;
    private int chunkSize = 10;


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
                    this.addKeyOwner(areaIndex, mkIndex, 3, TerminalSettings.getInstance().cryptoHelper.owner);
                    return KeyStorage.saveKeyString(this.buildKeyId(areaIndex, 3, mkIndex), 3, keyValue);
                }
                byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                if (!this.LoadKeySM4(2, 62, 3, 62, bufIn.length, bufIn, 0, new byte[5])) {
                    return false;
                }
                this.addKeyOwner(areaIndex, mkIndex, 3, TerminalSettings.getInstance().cryptoHelper.owner);
                return KeyStorage.saveKeyString(this.buildKeyId(areaIndex, 3, mkIndex), 3, keyValue);
            }
            return false;
        }
    }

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

    @JavascriptInterface
    public boolean loadProtectKeyNew(String keyValue) throws Exception {
        Logger.logInfo(KeyManager.class, "loadProtectKeyNew");
        this.checkReady();
        if (keyValue == null) {
            throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        } else {
            String keyInit = null;

            try {
                keyInit = KeyStorage.loadKeyString(1, 16);
            } catch (Exception ignored) {
            }

            if (keyInit != null) {
                throw new Exception(I18n.getInstance().localize("存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!", "With the SN serial number key, this interface cannot be used. Please use the third set of ByArea key interface instead!"));
            } else {
                byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                int ret = this.LoadKeyI(0, 0, 1, 1, bufIn.length, bufIn, 0, (byte[]) null);
                Logger.logError(KeyManager.class, "loadProtectKeyNew [ret] = " + ret);
                if (ret == 0) {
                    return true;
                } else if (ret == 65223) {
                    // A TLK is already on the device: format it and load again
                    Logger.logError(KeyManager.class, "原来设备存在TLK，准备执行format操作");
                    this.format();
                    return this.loadProtectKeyNew(keyValue);
                } else {
                    return false;
                }
            }
        }
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int areaIndex, String keyValue) {
        Logger.logInfo(KeyManager.class, "loadProtectKeyByArea");
        this.checkNotNull(keyValue, "keyValue");
        this.checkMin(areaIndex, "area", 1);
        this.checkMax(areaIndex, "area", 60);
        this.checkEqual(keyValue.length(), "keyValue长度", 32);
        return this.loadTlkSM4(areaIndex, keyValue);
    }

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
                        this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.owner);
                        return KeyStorage.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
                    }
                    byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                    if (!this.LoadKey(2, 62, 6, 62, bufIn.length, bufIn, 0, new byte[5])) {
                        return false;
                    }
                    this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.owner);
                    return KeyStorage.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
                }
                return false;
            }
        }
    }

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
                    this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.owner);
                    return KeyStorage.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
                }
                byte[] bufIn = HexUtil.hexStringToBytes(keyValue, keyValue.length());
                if (!this.LoadKeySM4(2, 62, 6, 62, bufIn.length, bufIn, 0, new byte[5])) {
                    return false;
                }
                this.addKeyOwner(areaIndex, mkIndex, 6, TerminalSettings.getInstance().cryptoHelper.owner);
                return KeyStorage.saveKeyString(this.buildKeyId(areaIndex, 6, mkIndex), 6, keyValue);
            }
            return false;
        }
    }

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
}
