package app.pinpad;

import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import callbacks.PinCallback;
import app.emv.BlockCipherUtil;
import app.emv.BcdUtil;
import app.emv.DataUtil;
import app.emv.HexUtil;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;
import app.emv.qpboc.PbocProcessor;
import app.i18n.I18n;
import app.log.Logger;

import com.pos.sdk.security.PosSecurityManager;

import lombok.SneakyThrows;

public class KeyManager extends JsBridgeBase {

    private static final int GET_PIN_BY_KEYBOARD = 131;
    private PinCallback callback = null;
    private PedKeyWriter pedKeyWriter = new PedKeyWriter();
    private PosSecurityManager pedkey = PosSecurityManager.getDefault();
    private TerminalSettings settings = TerminalSettings.getInstance();
    private SecurityEventListener listener = new SecurityEventListener();
    private int pinpadMode = 1;
    private byte[] randomKey = null;
    private int pinLength = 0;

    private boolean isInputpin = false;
    private boolean stoppedpin = false;
    private int bufferSize = 64;

    private class SecurityEventListener implements PosSecurityManager.EventListener {

        @Override
        public void onInfo(PosSecurityManager securityManager, int cmd, int err) {
            Logger.logInfo(SecurityEventListener.class, "onKeyboardonInfo:" + cmd + " " + err);

        }

        @Override
        public void onKeyboardShow(PosSecurityManager securityManager, byte[] data, int timeOut) {
            int length = data.length;

            String showkey = HexUtil.toSpacedHex(data, data.length);

            Logger.logInfo(SecurityEventListener.class, "onKeyboardShow: length = " + length + " data = " + showkey);
            Logger.logInfo(SecurityEventListener.class, "onKeyboardShow: timeout = " + timeOut);

            if (!isInputpin) {
                isInputpin = true;
            } else {
                return;
            }
            try {


                pinLength = data.length;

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

        @Override
        public void onPedPinBlockRet(PosSecurityManager securityManager, int err, byte[] pinBlock) {


            Logger.logInfo(SecurityEventListener.class, "onPedPinBlockRet: err = " + err + " length = " + pinBlock.length);
            if (stoppedpin) {
                try {

                    pedkey.unregisterListener(listener);
                    DataUtil.endTransaction();
                    PinBeepStart();

                    callback.onChunk(pinBlock, false);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    pedkey.unregisterListener(listener);
                    DataUtil.endTransaction();
                }

                return;
            }

            int len = pinBlock[0];
            byte[] realPin = new byte[len];
            System.arraycopy(pinBlock, 1, realPin, 0, len);

            PbocProcessor.emvManager.EmvSetOnlinePinResult(0);
            settings.aidParams[52].present = true;
            settings.aidParams[52].value = new byte[len];
            System.arraycopy(realPin, 0, settings.aidParams[52].value, 0, len);
            settings.aidParams[52].length = len;


                String pin = HexUtil.toHexString(settings.aidParams[52].value, 0, len);

                try {

                    pedkey.unregisterListener(listener);
                    DataUtil.endTransaction();
                    PinBeepStart();

                    callback.onChunk(pin.getBytes(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    pedkey.unregisterListener(listener);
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
                    try {
                        PinBeepStart();

                        callback.onProgress(inKey, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }


            }
        }

        @Override
        public void onError(PosSecurityManager securityManager, int info1, int info2) {
            Logger.logInfo(SecurityEventListener.class, "onError:" + info1 + " " + info2);
            switch (info1) {

                case GET_PIN_BY_KEYBOARD:
                    try {
                        pedkey.unregisterListener(listener);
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
                        pedkey.unregisterListener(listener);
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

        @Override
        public void onPedVerifyPin(PosSecurityManager securityManager, int err, byte[] data) {

        }
    }

    @SneakyThrows
    @android.webkit.JavascriptInterface
    public void setPinpadLayout(byte[] layout) {


        int SET_LEN = 0;
        if (pinLength == 0) {
            if (DataUtil.isLegacySpVersion(settings.lastMessage)) {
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
            if (DataUtil.isLegacySpVersion(settings.lastMessage)) {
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
        System.arraycopy(layout, 0, pikeyLayout, 0, layout.length);
        int ret;
        if (pinpadMode == 0) {
            byte[] randomkeys = new byte[pikeyLayout.length];

            switchFixToRandomBytes(randomkeys, pikeyLayout, randomKey);

            String randomArrange = HexUtil.toSpacedHex(randomkeys, pikeyLayout.length);

            Logger.logInfo(KeyManager.class, "inputOnlinePin:转换完成的乱序按键位置为 = " + randomArrange);

            ret = pedkey.PedSetKeyLayout(randomkeys, 0);
        } else {
            ret = pedkey.PedSetKeyLayout(pikeyLayout, 0);
        }
        Logger.logInfo(KeyManager.class, "inputOnlinePin:PedSetKeyLayout iret = " + ret);

    }

    @android.webkit.JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {

        if (mode != 0 && mode != 1)
            throw new Exception(I18n.getInstance().localize("pinpad模式出错", "The pinpad mode went wrong"));

        TerminalSettings.getInstance().setPinpadMode(mode);
        pinpadMode = mode;

    }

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


        data = BlockCipherUtil.toHex(BlockCipherUtil.subBytes(edate, edate.length - 8, edate.length)).getBytes();


        System.out.println("TM2:" + BlockCipherUtil.toHex(data));

        edate = BlockCipherUtil.subBytes(data, 0, 8);


        String edatastring = BlockCipherUtil.toHex(edate);
        System.out.println("TM3:" + edatastring);
        edatastring = encryptData(0x03, edatastring);
        System.out.println("TM4--das:" + edatastring);
        edate = BlockCipherUtil.hexToBytes(edatastring);
        System.out.println("TM4:" + BlockCipherUtil.toHex(edate));
        edate = BlockCipherUtil.xor(edate, BlockCipherUtil.subBytes(data, 8, 16));

        String edatestring = BlockCipherUtil.toHex(edate);

        edatestring = encryptData(0x03, edatestring);
        System.out.println("TM5:" + edatestring);

        data = BlockCipherUtil.subBytes(edatestring.getBytes(), 0, 8);


        return data;
    }

    @JavascriptInterface
    public boolean loadWorkKey(String keyValue) throws Exception {

        Logger.logInfo(KeyManager.class, "loadWorkKey");
        checkState();

        if (keyValue == null)
            throw new Exception(I18n.getInstance().localize("keyValue不能为null", "KeyValue cannot be null"));

        loadKey(keyValue);
        return true;

    }

    @SneakyThrows
    @JavascriptInterface
    public boolean loadMainKey(int nMainKeyIdx, String keyValue) {
        Logger.logInfo(KeyManager.class, "loadMainKey");
        checkState();

        if (keyValue == null)
            throw new Exception(I18n.getInstance().localize("key不能为null", "The key cannot be null"));

        int keylen = keyValue.length() % 2 + keyValue.length() / 2;
        byte out[] = new byte[keylen];


        out = HexUtil.hexStringToBytes(keyValue, keyValue.length());
        Logger.logInfo(KeyManager.class, "AIDL主密钥索引为:" + nMainKeyIdx);
        Logger.logInfo(KeyManager.class, "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(KeyManager.class, "AIDL主密钥byte长度为:" + out.length);

        //inject the main key into the pos

        if (pedKeyWriter.writeTmkKey(out, nMainKeyIdx, out.length) != 0) {
            Logger.logInfo(KeyManager.class, "载入主密钥失败");

            try {						   //Try:load mkey Fail
                pedkey.SysSetWriteKeyResult(2);
            } catch (Exception e) {

            }

            return false;
        }
        try {
            pedkey.SysSetWriteKeyResult(0);
        } catch (Exception e) {

        }


        return true;
    }

    @android.webkit.JavascriptInterface
    public String calcMAC(byte[] data, int mode) throws Exception {

        checkState();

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
            pedKeyWriter.calculateMac(2, data.length, data, indata, mode);

            System.arraycopy(indata, 0, outdata, 0, 8);

            String text = HexUtil.toSpacedHex(outdata, 8);
            Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + text);
            return HexUtil.toHexString(outdata, 0, 8);

        }
    }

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

    @android.webkit.JavascriptInterface
    public String calcMAC(String data, int mode, int index) throws Exception {

        checkState();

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
            pedKeyWriter.calculateMac(index, dat.length, dat, indata, mode);

            System.arraycopy(indata, 0, outdata, 0, 8);

            String text = HexUtil.toSpacedHex(outdata, 8);
            Logger.logInfo(KeyManager.class, "计算MAC后的数据：" + text);

            return HexUtil.toHexString(outdata, 0, 8);
        }

    }

    @android.webkit.JavascriptInterface
    public String encryptMagTrack(String trackValue, int fmt) throws Exception {

        checkState();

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

        pedkeywriter.calculateDes(fmt, data_len, indata, outdata, KeyID);


        String detestEnc = new String(outdata);

        Logger.logInfo(KeyManager.class, "磁道加密后的数据:" + detestEnc);

        String das = HexUtil.toSpacedHex(outdata, data_len);
        Logger.logInfo(KeyManager.class, das);
        String str = HexUtil.toHexString(outdata, 0, data_len);
        return str;
    }

    @JavascriptInterface
    public void inputOnlinePin(String panBlock, byte[] ucSupportedPinLen, int keyIndex) {
        String PinLen = "";
        Logger.logInfo(KeyManager.class, "进入inputOnlinePin");
        Logger.logInfo(KeyManager.class, "panBlock长度为 " + (panBlock == null ? 0 : panBlock.length()));
        checkState();

        isInputpin = false;
        stoppedpin = false;

        pedkey.registerListener(listener);

        for (int i = 0; i < ucSupportedPinLen.length; i++) {

            PinLen += Integer.toString(ucSupportedPinLen[i]);  //设置pin的长度

            if (i < ucSupportedPinLen.length - 1)
                PinLen += ',';

        }

        Logger.logInfo(KeyManager.class, "设置长度为 " + PinLen);
        String cardNo = settings.aidStore.getPinpadMode();

        Logger.logInfo(KeyManager.class, "设置卡号长度为 " + (cardNo == null ? 0 : cardNo.length()));
        if (panBlock == null) {
            panBlock = "0000000000000000";

        } else if (panBlock.length() < 13) {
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


        int iRet = pedkey.PedGetPinBlock(0x01, keyIndex, 0x00000000, 60_000, PinBlock, PinLen);

        Logger.logInfo(KeyManager.class, "setPinLengthLimit iRet = " + iRet);

    }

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
