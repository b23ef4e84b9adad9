package app.pinpad;

import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import callbacks.PinCallback;
import app.emv.DataUtil;
import app.emv.HexUtil;
import app.emv.KeyStorage;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;
import app.i18n.I18n;
import app.log.Logger;

import com.pos.sdk.security.PosSecurityManager;

public class KeyManager extends JsBridgeBase
{
  private static final int[] LOOKUP_TABLE;
  private PinCallback callback = null;
  private PedKeyWriter cipher = new PedKeyWriter();
  private PosSecurityManager securityManager = PosSecurityManager.getDefault();
  private TerminalSettings keyStore = TerminalSettings.getInstance();
  private SecurityEventListener eventListener = new SecurityEventListener();
  private int mode = 1;
  private byte[] cachedKey = null;
  private int counter = 0;
  private boolean cancelled = false;
  private boolean pinAborted = false;
  private int chunkSize = 6;
  private int maxKeyLength = 64;
  private int keyCountLimit = 64 / 6;

  @JavascriptInterface
  public void inputOnlinePin(String panBlock, byte[] arrPinLen)
  {
	Logger.logInfo(KeyManager.class, "\u8fdb\u5165inputOnlinePin");
  	Logger.logInfo(KeyManager.class, "panBlock\u4e3a " + panBlock);
  	this.checkReady();
    this.cancelled = false;
    this.pinAborted = false;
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
    
    if (panBlock == null) {
    	panBlock = "0000000000000000";
    } else if (panBlock.length() < 13) {
    	String str_key = "%0" + (16 - panBlock.length()) + "d";
        str_key = String.format(str_key, 0);
        panBlock = str_key + panBlock;
    }
    // 12 digits before the last one, left-padded with zeros to 16
    String str_key = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
    byte[] initData = new byte[24];
    int tmp = 16 - str_key.length();
    for (int i = 0; i < tmp; i++) {
      str_key = "0" + str_key;
    }
    System.arraycopy(str_key.getBytes(), 0, initData, 0, 16);
    System.arraycopy(new byte[8], 0, initData, 16, 8);
    
    int iRet = this.securityManager.PedGetPinBlock(1, 1, 0, 60000, initData, str_len);
	Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);
  }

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

  @JavascriptInterface
  public void inputOnlinePinNew(int keyId, String panBlock, byte[] pinLens) {
      Logger.logInfo(KeyManager.class, "\u8fdb\u5165inputOnlinePin");
      Logger.logInfo(KeyManager.class, "panBlock\u4e3a " + panBlock);
      this.checkReady();
      this.cancelled = false;
      this.pinAborted = false;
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
      int pinkeyindex = computeKeyIndex(3, keyId);
      Logger.logInfo(KeyManager.class, "pinkeyindex = " + pinkeyindex);
      int iRet = this.securityManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, initData, str_len);
      Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);
  }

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
              if (!this.LoadKey(2, 62, 4, 62, bufIn.length, bufIn, 1, bufchk)) {
                  return false;
              }
              addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.owner);
              return  KeyStorage.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
          }

          bufIn = HexUtil.hexStringToBytes(data, data.length());
          if (!this.LoadKey(2, 62, 4, 62, bufIn.length, bufIn, 0, new byte[5])) {
              return false;
          }
          addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.owner);
          return  KeyStorage.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
      }
      return false;
  }


  @JavascriptInterface
  public boolean loadMacKeyBytes(byte[] data, byte[] mac) throws Exception
  {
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
              addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.owner);
              return  KeyStorage.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
          }

          bufIn = HexUtil.hexStringToBytes(data, data.length());
          if(!this.LoadKeySM4(2, 62, 4, 62, bufIn.length, bufIn, 0, new byte[5])) {
              return false;
          }
          addKeyOwner(areaId, keyId, 4, TerminalSettings.getInstance().cryptoHelper.owner);
          return  KeyStorage.saveKeyString(buildKeyId(areaId, 4, keyId), 4, data);
      }

      return false;
  }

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
}
