package app.pinpad;

import android.webkit.JavascriptInterface;
import app.bridge.JsBridgeBase;
import app.emv.HexUtil;
import app.emv.KeyRecords;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;
import app.i18n.I18n;
import app.log.Logger;
import callbacks.PinCallback;
import com.pos.sdk.security.PosSecurityManager;

public class KeyManager extends JsBridgeBase {

	private PinCallback callback = null;
    private PedKeyWriter cipher = new PedKeyWriter();
	
	private PosSecurityManager securityManager = PosSecurityManager.getDefault();
	private TerminalSettings keyStore = TerminalSettings.getInstance();
    private SecurityEventListener eventListener = new SecurityEventListener();

    private int defaultKeyType = 1;

    private byte cachedKey[] = null;

	private int keyCountLimit = 6;
    private int maxKeyLength = 64;
    private int chunkSize = maxKeyLength / keyCountLimit;  //64 / 6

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
            Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);
            
            String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);
            
            if (LoadKey(0, 0, 2, 62, keyData.length, keyData, 0, new byte[5])) {
            	try {
            		securityManager.SysSetWriteKeyResult(0);
            	} catch (Exception ex) {
        			
        		}
            	
            	result = KeyRecords.saveKeyString(buildKeyId(area, 2, tmkId), 2, key);
            }
        }
        
    	return result;
    }
    
    @JavascriptInterface
    public boolean loadMainKeyNew(int index, String key) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = false;

            ensureInit();

            if (key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + index);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);

            String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);

            int ret = cipher.writeMainKey(keyData, index, keyData.length);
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
    
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int tmkId, String key) {
        Logger.logInfo(KeyManager.class, "loadMainKeySM4ByArea");
        
        boolean result = false;
        
        checkMin(area, "area", 1);
        checkMax(area, "area", 60);
    	checkMin(tmkId, "index", 1);
        checkMax(tmkId, "index", 1000);
        checkLength(key.length(), "key.length()", 32);

        byte[] keyData = HexUtil.hexStringToBytes(key, key.length());
    	
        Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + tmkId);
        Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);
        
        String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
        Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);
        
        if (LoadKeySM4(0, 0, 2, 62, keyData.length, keyData, 0, new byte[5])) {
        	try {
        		securityManager.SysSetWriteKeyResult(0);
        	} catch (Exception ex) {
        			
        	}
        	
        	result = KeyRecords.saveKeyString(buildKeyId(area, 2, tmkId), 2, key);
        }
        
    	return result;
    }
    
    @JavascriptInterface
    public boolean loadMainKeySM4New(int index, String key) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = false;

            ensureInit();

            if (key == null) {
                throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
            }

            byte[] keyDatas = new byte[key.length() / 2 + key.length() % 2];
            byte[] keyData = HexUtil.hexStringToBytes(key, key.length());

            Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + index);
            Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);

            String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);

            if (cipher.writeMainKeySM4(keyData, index, keyData.length) != 0) {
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
    
    @JavascriptInterface
    public boolean loadMainKeyWithKcv(String key, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
        
        boolean result = false;
        
        String cryptMK;

        ensureInit();

        if (key == null) {
        	throw new Exception(I18n.getInstance().localize("key不可为null", "Key cannot be null"));
        }

        cryptMK = decryptData(4, key);

        Logger.logInfo(KeyManager.class,
                "使用protect密钥解密主密钥完成");

        if (kcv != null) {
        	byte keyDatas[], keyData[];
        
        	keyDatas = new byte[cryptMK.length() / 2 + cryptMK.length() % 2];
        	keyData = HexUtil.hexStringToBytes(cryptMK, cryptMK.length());
        	
            cipher.writeTmpKey(keyData, keyData.length);
            
            Logger.logInfo(KeyManager.class, "将主密钥明文写入tmp密钥");

            String tmpKcv = encryptData(5, "0000000000000000");

            Logger.logInfo(KeyManager.class,
                    "tmp密钥计算kcv为 = " + tmpKcv);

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
    
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkId, String key, String kcv) {
        Logger.logInfo(KeyManager.class, "loadMainKeyWithKcvByArea");
        
        boolean result = false;

        if (area == 0) {
	    	result = loadMainKeyWithKcvDefaultArea(tmkId, key, kcv);
        } else {
        	checkNotEmpty(key, "key");
        	checkMin(area, "area", 1);
        	checkMax(area, "area", 60);
        	checkMin(tmkId, "tmkid", 1);
        	checkMax(tmkId, "tmkid", 1000);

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
        	Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);
            
            String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);
            
            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);
            
            if (checkValue != null) {
            	String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
            }
            
            if (checkValue != null) {
            	Logger.logInfo(KeyManager.class, "kcv不为null");
            	
            	boolean ret = LoadKey(2, 61, 2, 62, keyData.length, keyData, 1, checkValue);
                if (ret) {
                	result = KeyRecords.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key + "&" + kcv);
                }
            } else {
            	Logger.logInfo(KeyManager.class, "kcv为null");
            	
            	boolean ret = LoadKey(2, 61, 2, 62, keyData.length, keyData, 0, new byte[5]);
                if (ret) {
                	result = KeyRecords.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key);
                }
            }
        }

        return result;
    }
    
    @JavascriptInterface
    public boolean loadMainKeyWithKcvNew(int index, String key, String kcv) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = true;

            ensureInit();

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
            Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);

            String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);

            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);

            if (checkValue != null) {
                String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
            }

            if (cipher.writeMainKeyWithKcv(keyData, index, keyData.length, bufConvKcv) != 0) {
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
    
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkId, String key, String kcv) {
        Logger.logInfo(KeyManager.class, "loadMainKeyWithKcvByArea");
        
        boolean result = false;

    	checkNotEmpty(key, "key");
    	checkMin(area, "area", 1);
    	checkMax(area, "area", 60);
    	checkMin(tmkId, "tmkid", 1);
    	checkMax(tmkId, "tmkid", 1000);
        checkLength(key.length(), "key.length()", 32);

        loadTlkOfAreaSM4(area);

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
    	Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);
        
        String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
        Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);
        
        Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);
        
        if (checkValue != null) {
        	String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
        }
        
        if (checkValue != null) {
        	Logger.logInfo(KeyManager.class, "kcv不为null");
        	
        	boolean ret = LoadKeySM4(2, 61, 2, 62, keyData.length, keyData, 1, checkValue);
            if (ret) {
            	result = KeyRecords.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key + "&" + kcv);
            }
        } else {
        	Logger.logInfo(KeyManager.class, "kcv为null");
        	
        	boolean ret = LoadKeySM4(2, 61, 2, 62, keyData.length, keyData, 0, new byte[5]);
            if (ret) {
            	result = KeyRecords.saveKeyString(buildKeyId(area, 2, tmkId), 2, "havetlk&" + key);
            }
        }
        
        return result;
    }
    
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4New(int index, String key, String kcv) {
        try {
            Logger.logInfo(KeyManager.class, "loadMainKeyNew");

            boolean result = true;

            ensureInit();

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
            Logger.logInfo(KeyManager.class, "AIDL主密钥为:" + key);

            String logkeyData = HexUtil.toHexString(keyData, 0, keyData.length);
            Logger.logInfo(KeyManager.class, "AIDL主密钥byte为:" + logkeyData);

            Logger.logInfo(KeyManager.class, "AIDL主密钥kcv为:" + kcv);

            if (checkValue != null) {
                String logCheckValue = HexUtil.toHexString(checkValue, 0, checkValue.length);
                Logger.logInfo(KeyManager.class, "AIDL主密钥kcv byte为:" + logCheckValue);
            }

            if (cipher.writeMainKeyWithKcvSM4(keyData, index, keyData.length, bufConvKcv) != 0) {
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

    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKey");
        
        ensureInit();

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

	        boolean ret = loadTmkOfArea(area, mkid);
	        if (ret) {
	        	if (kcv != null) {
	        		byte[] keyData = HexUtil.hexStringToBytes(keyValue, keyValue.length());
	        		byte[] checkValue = HexUtil.hexStringToBytes(kcv, kcv.length());
	        		ret = LoadKey(2, 62, 3, 62, keyData.length, keyData, 1, checkValue);
	                if (ret) {
	                	addKeyOwner(area, mkid, 3, TerminalSettings.getInstance().cryptoHelper.ownerName);
	            		result = KeyRecords.saveKeyString(buildKeyId(area, 3, mkid), 3, keyValue);
	                }
	            } else {
	            	byte[] keyData = HexUtil.hexStringToBytes(keyValue, keyValue.length());
	        		byte[] checkValue = new byte[5];
	            	ret = LoadKey(2, 62, 3, 62, keyData.length, keyData, 0, checkValue);
	                if (ret) {
	                	addKeyOwner(area, mkid, 3, TerminalSettings.getInstance().cryptoHelper.ownerName);
	            		result = KeyRecords.saveKeyString(buildKeyId(area, 3, mkid), 3, keyValue);
	                }
	            }
	        }
        }
        
    	return result;
    }

    @JavascriptInterface
    public boolean loadPinKeyBytes(byte[] keyValue, byte[] kcv) throws Exception {
        Logger.logInfo(KeyManager.class, "loadPinKeyBytes");
        
        int ret;

        ensureInit();

        if (keyValue == null) {
        	throw new Exception(I18n.getInstance().localize("keyValue不可为null", "KeyValue cannot be null"));
        }

        byte[] checkValue = new byte[5];

        if (kcv != null) {
            checkValue[0] = 0x04;
            System.arraycopy(kcv, 0, checkValue, 1, 4);

            String logkeyData = HexUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + logkeyData);
            logkeyData = HexUtil.bytesToHex(checkValue, 5);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufchk]:" + logkeyData);

            ret = cipher.writeWorkKey(1, keyValue, keyValue.length, checkValue);
        } else {
            String logkeyData = HexUtil.bytesToHex(keyValue, keyValue.length);
            Logger.logInfo(KeyManager.class, "loadWorkKey[bufIn]:" + logkeyData);

            ret = cipher.writeWorkKey(1, keyValue, keyValue.length, null);
        }

        Logger.logInfo(KeyManager.class, "loadPinKey[iRet]:" + ret);

        return (ret == 0) ? true : false;
    }
    
}
