/*
 * Bridges a card-reader SDK into JavaScript: each @JavascriptInterface method either forwards to
 * the shared PosCardManager or builds a command buffer for it, and returns the SDK result code or
 * data. Detection comes in two forms. The callback form registers cardListener, stores the
 * caller's CardFindCallback in findCallback, and starts detectCard with the given timeout; the
 * listener reports the outcome later. The int-returning form calls detectCard with timeout 0 and
 * returns its code directly. Methods that open a reader first call removeCard and then open with a
 * mode and optional slot, while the NotCloseOtherCard variants mostly skip closing and detect on
 * whatever is already open. The RF register values read in the constructor are written back after
 * detection, and ID-card detection zeroes them beforehand.
 */
package app.pinpad;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import app.bridge.JsBridgeBase;
import app.callback.ApduCallback;
import app.callback.CardFindCallback;
import app.callback.IsoCardCallback;
import app.i18n.I18n;
import app.log.Logger;
import app.emv.DataUtil;
import app.emv.BcdUtil;
import app.emv.HexUtil;
import app.result.ApduResult;

import java.util.Arrays;
import java.util.List;

/**
 * All state here is per bridge instance, but the SDK managers come from getDefault, so the open,
 * close and listener registrations act on one shared device manager. A call that closes it ends
 * any session another method started.
 */
public class CardReaderBridge extends JsBridgeBase {
    /**
     * Label updated by the detect and select methods; in this class it is only written into the
     * log lines of the APDU and memory transmit methods. Values used include "cpu", "M1", "M1mag",
     * "Memory", "psam1", "psam2" and their 38400 forms.
     */
    private String cardType = "";
    private PosCardManager cardManager = PosCardManager.getDefault();
    private PosAccessoryManager accessoryManager = PosAccessoryManager.getDefault();
    /**
     * Receives the result of the latest callback-form detection; each such call overwrites it
     * before detectCard starts. It stays null until one of those methods has run.
     */
    private CardFindCallback findCallback = null;
    /**
     * Written only by isCardInster, which also returns it.
     */
    private boolean cardInserted =false;
    /**
     * Mode passed to open by most open methods; nothing in this class reassigns it. Other methods
     * pass literal modes (6, 7, 8) instead.
     */
    private int openMode = 3;
    /**
     * Fallback values for the two RF registers, kept when the constructor cannot read the device
     * values. The listener and the timeout-0 detect methods write these two fields back to the
     * device.
     */
    private int rfRegisterA = 0xF8;
    private int rfRegisterB = 0xF8;
    /**
     * Reads the device's current RF register settings so later code can restore them after
     * changing them. Any failure leaves the 0xF8 defaults, or whatever was parsed before the
     * failure.
     */
    public CardReaderBridge(Context context) {
        this.context = context;

        // 先获取默认RF A、B值
        try {

            // getRFRegister fills this holder; ret 0 means success, and the null first argument is
            // passed as is.
            PosByteArray genRsp = new PosByteArray();
            int ret = accessoryManager.getRFRegister(null, genRsp);
            Logger.logInfo(CardReaderBridge.class, "ret = " +
                    ret);
            Logger.logInfo(CardReaderBridge.class, "genRsp = " +
                    BcdUtil.bytesToHex(genRsp.buffer , genRsp.len));

            // Parses only on success with a filled buffer; otherwise both fields keep their
            // initial values.
            if(ret == 0 && genRsp.buffer != null){

                // The response is TLV inside TLV: each outer object's value is itself a TLV list,
                // walked by the inner loop.
                PosTlv tlv = new PosTlv(genRsp.buffer);
                while (tlv.isValidObject()) {
                    PosTlv tlv_2 = new PosTlv(tlv.getData());
                    while (tlv_2.isValidObject()) {
                        int tag = tlv_2.getTag();

                        // Only tags 0x3D and 0x3E are used, the same tags setRFRegister writes for
                        // A and B, so the value read here is the value that a later restore writes
                        // back.
                        if(tag == 0x3D || tag == 0x3E)
                        {
                            byte[] genValue = tlv_2.getData();

                            if(tag == 0x3D){

                                // The value is read as (register, value) byte pairs, stepping by
                                // 2. For example, bytes 10 05 27 C0 match at j=2 and set
                                // rfRegisterA to 0xC0 = 192. An odd-length value ending in 0x27
                                // indexes past the end, and the catch below absorbs that.
                                for (int j = 0; j < genValue.length; j+=2) {

                                    if ((genValue[j]&0xFF) == 0x27) {
                                        // Masking with 0xFF gives an unsigned 0–255 value instead
                                        // of a negative int for bytes above 0x7F.
                                        rfRegisterA = genValue[j + 1]&0xFF;
                                        Logger.logInfo(CardReaderBridge.class, "DefaultRfRegisterA "+rfRegisterA);
                                    }
                                }
                            }
                            else if(tag == 0x3E){
                                for (int j = 0; j < genValue.length; j+=2) {

                                    if ((genValue[j]&0xFF) == 0x27) {
                                        rfRegisterB = genValue[j + 1]&0xFF;
                                        Logger.logInfo(CardReaderBridge.class, "DefaultRfRegisterB "+rfRegisterB);
                                    }
                                }
                            }
                        }
                        // Each loop advances with nextObject until isValidObject is false; without
                        // the advance the loop would never end.
                        tlv_2.nextObject();
                    }
                    tlv.nextObject();
                }
            }
        }
        catch (Exception  e){
            // Any exception during the read or parse is only logged.
            Logger.logInfo(CardReaderBridge.class, "RF寄存器获取异常，使用默认值");
        }
    }

    /**
     * Shared by every callback-form detect method. Each event restores the RF registers and
     * unregisters the listener before calling findCallback, so one detection run produces at most
     * one result callback.
     */
    private PosCardManager.EventListener cardListener = new PosCardManager.EventListener() {

        public void onCardDetected(PosCardManager manager, int cardType) {
            // Restores the values captured in the constructor first, which undoes the zeroing done
            // by openIDCardAndDetect before the result reaches the caller.
            setRFRegister(rfRegisterA , rfRegisterB);
            Logger.logInfo(getClass(),"onCardDetected =  "+cardType);
            // Unregisters before reporting so a later event cannot reach the same callback a
            // second time.
            cardManager.unregisterListener(cardListener);
            Logger.logInfo(getClass(),"返回寻卡结果");
            findCallback.onCardDetected(cardType);

        }

        @Override
        public void onError(PosCardManager manager, int error, int extra_error) {
            setRFRegister(rfRegisterA , rfRegisterB);
            Logger.logInfo(getClass(),"onError =  "+error + " " + extra_error);
            cardManager.unregisterListener(cardListener);
            // Error code 1 maps to the timeout message and every other code to a generic error;
            // extra_error is only logged. localize picks between the Chinese and English strings.
            if (error == 1)
                findCallback.onError(error,I18n.getInstance().localize("寻卡超时","Find card timeout"));
            else
                findCallback.onError(error,I18n.getInstance().localize("寻卡出错","Find card error"));

        }

        @Override
        public void onInfo(PosCardManager manager, int status, int index) {
            Logger.logInfo(getClass(),"onInfo =  "+status + " " + index);
        }
    };

    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int timeout, byte[] commandData , IsoCardCallback callback){
        PosByteArray response = new PosByteArray();
        int code = cardManager.ViccCardTransmitCmd(timeout, commandData, response);
        Logger.logInfo(CardReaderBridge.class,"DetectISO15963CardAndTransmit = " + code);
        if(code == 0){
            callback.onResponse(response);
        }else{
            callback.onError();
        }
    }

    @JavascriptInterface
    public int M1CardKeyAuth(int  sector, int keyType,byte[] key, byte[] uid)
    {
        // Thin pass-through; the SDK result code is returned as is. The key and uid arrays go to
        // the SDK unchanged.
        return cardManager.M1CardKeyAuth(sector,keyType , key , uid);
    }

    @JavascriptInterface
    public int M1CardOperateBlock(int  block , int operation , int sourceBlock , int targetBlock)
    {
        // Pass-through returning the SDK code; the meaning of operation and of the source and
        // target blocks is defined by the SDK.
        return cardManager.M1CardOperateBlock(block,operation,sourceBlock,targetBlock);
    }

    @JavascriptInterface
    public int M1CardReadBlock(int  block ,  PosByteArray blockData)
    {
        // The caller supplies the holder that receives the block bytes; only the result code is
        // returned.
        return cardManager.M1CardReadBlock(block, blockData);

    }

    @JavascriptInterface
    public int M1CardWriteBlock(int  block    ,  byte[] blockData)
    {
        return cardManager.M1CardWriteBlock(block,blockData);
    }

    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] data)
    {
        String cmdstr1= BcdUtil.bytesToHex(data,data.length);
        Logger.logInfo(CardReaderBridge.class,"VerifyMemory4442 :" +  cmdstr1 );

        PosByteArray response = new PosByteArray();

        // Fixed scratch area; the command is copied out at its encoded length before sending.
        byte[] buffer = new byte[1024];
        int len = 0;
        len = DataUtil.encodeTlv((short) 0x10, new byte[]{(byte) 0x07}, 0, buffer, len, 1);
        len = DataUtil.encodeTlv((short) 0x11, new byte[]{(byte) 0x04}, 0, buffer, len, 1);

        // A copy of exactly data.length bytes, passed as the value of tag 0x17.
        byte[] buffer1 = new byte[data.length];
        System.arraycopy(data,0,buffer1,0,data.length);

        len = DataUtil.encodeTlv((short) 0x17, buffer1, 0, buffer, len, data.length);
        // cmd is trimmed to len so the SDK receives only the encoded bytes, not the unused rest of
        // the 1024-byte buffer.
        byte[] cmd = new byte[len];
        String cmdstr= BcdUtil.bytesToHex(buffer,len);
        Logger.logInfo(CardReaderBridge.class,">>>>  cmd " +  cmdstr );
        System.arraycopy(buffer, 0, cmd, 0, len);
        int code = cardManager.MemoryCardTransmitCmd(cmd, response);
        Logger.logInfo(CardReaderBridge.class,"MemoryCardTransmitCmd = " +code);
        // Returns true only when the SDK reports 0.
        if(code == 0){
            return true;
        }else{
           return false;
        }
    }



    @JavascriptInterface
    public int getCardInfo(int slot, PosCardInfo info)
    {
        // Fills the caller's PosCardInfo for the given slot and returns the SDK code.
        return cardManager.getCardInfo(slot,info);
    }

    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardlist)
    {
        // Fills the caller's list and returns the SDK code.
        return cardManager.getCardInfoList(cardlist);
    }


    @JavascriptInterface
    public int getIdCardInfo(PosByteArray sidInfo )
    {
       // Reads ID-card information into the caller's holder through the SDK.
       return cardManager.SidCardGetSidInfo(sidInfo);

    }

    @JavascriptInterface
    private PosByteArray setApduTime()
    {
        Logger.logInfo(CardReaderBridge.class,"setApduTime:");
        PosByteArray response = new PosByteArray();

        byte[] buffer = new byte[]{ (byte) 0x67 ,  0x03,0x1f ,(byte)0xfe, 0x00 };

        String cmdstr= BcdUtil.bytesToHex(buffer,buffer.length);
        Logger.logInfo(CardReaderBridge.class,">>>>  cmd " +  cmdstr );
        int code = cardManager.SidCardTransmitCmd(buffer, response);
        Logger.logInfo(CardReaderBridge.class,"SidCardTransmitCmd = " +code);
        if(code == 0){
            return response;
        }else{
            return null;
        }

    }


    @JavascriptInterface
    public PosCardManager.Parameters getParams() {

        // Returns the manager's current parameter object; setParams is its counterpart.
        return  cardManager.getParameters();
    }


    /**
     * Not annotated, so it is callable only from Java. It sends a GET DATA command header (CLA
     * 0x80, INS 0xCA) with the tag split into P1 and P2, for example tag 0x9F36 gives 80 CA 9F 36.
     * It then returns the value field of the reply, or null.
     */
    public byte[] getEmvData(int tag) {

        byte[] buffer = new byte[4];

        buffer[0] = (byte) 0x80;
        buffer[1] = (byte) 0xCA;
        // High byte of the tag as P1 and low byte as P2; bits above 16 are dropped.
        buffer[2] = (byte) (tag >> 8 & 0xFF);
        buffer[3] = (byte) (tag & 0xFF);


        String cmdstr= BcdUtil.bytesToHex(buffer,buffer.length);
        Logger.logInfo(CardReaderBridge.class,"[EmvGetData]:"+"cmdbuf "+cmdstr);


        // Uses the synchronous overload below, which returns null on any nonzero SDK code.
        ApduResult apduResult = transmitApduToCard(buffer);
        if (apduResult != null) {

            String cmdstrapduResult= BcdUtil.bytesToHex(apduResult.getResponse().buffer,apduResult.getResponse().len);
            Logger.logInfo(CardReaderBridge.class,"[EmvGetData]:"+"apduResult "+cmdstrapduResult);

            // The parse assumes a two-byte tag at indexes 0–1. If byte 2 is 0x81, the length is at
            // index 3 and the data starts at 4; otherwise the length is at index 2 and the data
            // starts at 3. For example, 9F 36 02 00 1A gives off 3, length 2 and data 00 1A.
            byte[] rsp = Arrays.copyOf(apduResult.getResponse().buffer, apduResult.getResponse().len);
            int off = rsp.length > 3 && rsp[2] == (byte) 0x81 ? 4 : 3;
            // Returns data only when the declared length fits inside the reply; a shorter reply,
            // or one under three bytes, falls through to null.
            if (rsp.length >= off && off + (rsp[off - 1] & 0xFF) <= rsp.length) {
                byte[] data = new byte[rsp[off - 1] & 0xFF];
                System.arraycopy(rsp, off, data, 0, data.length);
                return data;
            }
        }
        return null;
    }
    @JavascriptInterface
    public boolean isCardInster() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"isCardInster");
        // Closing first also unregisters cardListener, so any pending callback-form detection will
        // not report.
        removeCard();

        Bundle openArgs = new Bundle();
        openArgs.putInt("icccard-slot", 0);
        ret = cardManager.open(3, openArgs);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

         Bundle detectArgs = new Bundle();
         detectArgs.putInt("icccard-reset-after-detect", 0);
        detectArgs.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectArgs,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);


        cardType = "cpu";
        // Any return value of 1 or more counts as inserted; 0 and negative codes give false. Other
        // detect methods instead treat a return of 0 as success.
        if(ret>=1){
            cardInserted =true;
        }
        else{
            cardInserted =false;
        }

        return cardInserted;
    }


    @JavascriptInterface
    public void openAllAndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openCPUAndDetect");
        removeCard();
        // The listener is registered before detectCard so an immediate detection event is not
        // missed.
        cardManager.registerListener(cardListener);

        // Stored before detection starts, because the listener reads this field when it fires.
        findCallback = callback;

        Bundle args = new Bundle();
        ret = cardManager.open(7, args);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putString("picccard-mode", "a,b,m");

        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        // A nonzero detectCard code means detection did not start. The listener is removed so a
        // later run is not answered by a stale registration, and this callback receives nothing.
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }
    }


    @JavascriptInterface
    public void openCPUAndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openCPUAndDetect");
        removeCard();
        cardManager.registerListener(cardListener);

        findCallback = callback;

        Bundle args = new Bundle();
        args.putInt("icccard-slot", 0);
        ret = cardManager.open(openMode, args);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putString("picccard-mode", "a,b,m");

        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }
    }
    @JavascriptInterface
    public void openIDCardAndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openIDCardAndDetect");
        removeCard();
        // Zeroes both RF registers before detection. The listener restores the constructor values
        // on detection or error; if detectCard fails to start, they stay at zero until a later
        // restore.
        setRFRegister(0x00 , 0x00);
        cardManager.registerListener(cardListener);


        findCallback = callback;

        Bundle args = new Bundle();
        ret = cardManager.open(openMode, args);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        // Here picccard-mode is an int 1, unlike the "a,b,m" string used by the CPU variants.
        args1.putInt("picccard-mode", 1);

        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }


    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openIccAndDetectNotCloseOtherCard");

        cardManager.registerListener(cardListener);


        findCallback = callback;

        Bundle args = new Bundle();
        args.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(args,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }



    @JavascriptInterface
    public void openM1AndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1AndDetect");
        removeCard();
        cardManager.registerListener(cardListener);


        findCallback = callback;

        Bundle args = new Bundle();
        ret = cardManager.open(openMode, args);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        args.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(args,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }


    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1AndDetectNotCloseOtherCard");

        cardManager.registerListener(cardListener);


        findCallback = callback;

        Bundle args = new Bundle();
        ret = cardManager.open(openMode, args);

        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "M1";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }

    @JavascriptInterface
    public void openM1_MagAndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1_MagAndDetect");
        removeCard();
        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args = new Bundle();
        args.putInt("magcard-fetch-data-type",1);
        ret = cardManager.open(6, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "M1mag";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }


    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1_MagAndDetectNotCloseOtherCard");

        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "M1mag";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }






    @JavascriptInterface
    public void openMemoryAndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openMemoryAndDetect");
        removeCard();
        cardManager.registerListener(cardListener);
        findCallback = callback;

        Bundle arg = new Bundle();
        ret = cardManager.open(8, arg);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);


        Bundle arg2 = new Bundle();
        ret = cardManager.detectCard(arg2, timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "Memory";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }
    }

    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPiccAndDetectNotCloseOtherCard");

        cardManager.registerListener(cardListener);


        findCallback = callback;

        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,  timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }

    @JavascriptInterface
    public void openPsam2AndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetect");
        removeCard();
        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args = new Bundle();
        args.putInt("icccard-slot",2);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

       cardType = "psam2";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }

    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetectBy38400");
        removeCard();
        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args = new Bundle();
        args.putInt("icccard-slot",2);
        args.putInt("icccard-baudrate",0X13);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam238400";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }

    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetectBy38400NotCloseOtherCard");

        cardManager.registerListener(cardListener);

        findCallback = callback;

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam238400";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }

    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetectNotCloseOtherCard");

        cardManager.registerListener(cardListener);

        findCallback = callback;

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam2";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }



    @JavascriptInterface
    public void openPsamAndDetect(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetect");
        removeCard();

        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args = new Bundle();
        args.putInt("icccard-slot",1);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();

        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "psam1";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }


    }

    /**
     * Slot 1 with icccard-baudrate 0x13 in the open arguments.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetectBy38400");
        removeCard();
        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args = new Bundle();
        args.putInt("icccard-slot",1);
        args.putInt("icccard-baudrate",0X13);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();

        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam138400";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }


    }
    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetectBy38400NotCloseOtherCard");


        cardManager.registerListener(cardListener);

        findCallback = callback;


        Bundle args1 = new Bundle();

        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam138400";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }

    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int  timeout, CardFindCallback callback) {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetectNotCloseOtherCard");

        cardManager.registerListener(cardListener);

        findCallback = callback;

        Bundle args1 = new Bundle();

        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam1";
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }

    }


    @JavascriptInterface
    public void openVicc(int timeout, CardFindCallback callback){


        Logger.logInfo(CardReaderBridge.class,"openVicc");
        removeCard();
        cardManager.registerListener(cardListener);

        findCallback = callback;

        Bundle args = new Bundle();
        int ret = cardManager.open(7, args);
        Logger.logInfo(CardReaderBridge.class,"open VICC " + ret);

        cardType = "Iso15693";
        Bundle args1 = new Bundle();
        ret = cardManager.detectCard(args1, timeout);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        if (ret != 0) {
            cardManager.unregisterListener(cardListener);
        }
    }


    @JavascriptInterface
    public   int pacMemory4442()
    {
        Logger.logInfo(CardReaderBridge.class,"pacMemory4442:");

        PosByteArray response = new PosByteArray();
        int code = 1;
        byte[] buffer = new byte[1024];
        int len = 0;
        len =  DataUtil.encodeTlv((short) 0x10, new byte[]{(byte) 0x07}, 0, buffer, len, 1);
        len =  DataUtil.encodeTlv((short) 0x11, new byte[]{(byte) 0x06}, 0, buffer, len, 1);

        String cmdstr= BcdUtil.bytesToHex(buffer,len);
        Logger.logInfo(CardReaderBridge.class,">>>>  cmd " +  cmdstr );
        byte[] cmd = new byte[len];
        System.arraycopy(buffer, 0, cmd, 0, len);
         code = cardManager.MemoryCardTransmitCmd(cmd, response);
        Logger.logInfo(CardReaderBridge.class,"MemoryCardTransmitCmd = " +code);
        if(code == 0){
            return response.buffer[0];
        }else{
            return -1;
        }
    }

    @JavascriptInterface
    public byte[] readMemory4442(int readoffset ,int  len ,int area)
    {
        Logger.logInfo(CardReaderBridge.class,"readMemory4442  readoffset:" + readoffset + " len:" + len +  " area:" + area);
        // len is encoded into a single byte, so anything from 256 up is rejected; 255 is accepted
        // and encodes as 0xFF.
        if(len>=256)
        {
            Logger.logInfo(CardReaderBridge.class,"readMemory4442出错，读取数据长度不能超过256字节");
            return null;
        }

        PosByteArray response = new PosByteArray();
        byte[] buffer = new byte[1024];

        int len1 = 0;
        len1 =  DataUtil.encodeTlv((short) 0x10, new byte[]{(byte) 0x07}, 0, buffer, len1, 1);
        len1 =  DataUtil.encodeTlv((short) 0x11, new byte[]{(byte) 0x02}, 0, buffer, len1, 1);
        // area and readoffset are cast to one byte each, so values over 255 wrap; for example,
        // offset 256 encodes as 0.
        len1 =  DataUtil.encodeTlv((short) 0x12, new byte[]{(byte) area}, 0, buffer, len1, 1);
        len1 =  DataUtil.encodeTlv((short) 0x15, new byte[]{(byte) readoffset}, 0, buffer, len1, 1);
        len1 =  DataUtil.encodeTlv((short) 0x16, new byte[]{(byte) len}, 0, buffer, len1, 1);

        String cmdstr1= BcdUtil.bytesToHex(buffer,len1);
        Logger.logInfo(CardReaderBridge.class,">>>>  cmd " +  cmdstr1 );
        byte[] cmd = new byte[len1];

        System.arraycopy(buffer, 0, cmd, 0, len1);
        int code = cardManager.MemoryCardTransmitCmd(cmd, response);
        Logger.logInfo(CardReaderBridge.class,"MemoryCardTransmitCmd = " +code);
        if(code == 0){
            // Returns the whole response buffer without trimming it to response.len.
            return  response.buffer;
        }else{
            return null;
        }

    }


    @JavascriptInterface
    public int removeCard()
    {
        cardManager.unregisterListener(cardListener);
        int ret = cardManager.close();
        return ret;
    }


    @JavascriptInterface
    public int resetCard() {
        // Resets the current card through the SDK and returns its code.
        int ret = cardManager.resetCard();

        return ret;
    }

    /**
     * 选择接触式IC卡
     */
    @JavascriptInterface
    public boolean selectCpu(){

        // Switches to card index 0; cardType changes only when switchCard returns 0, so a failure
        // leaves the previous label.
        Logger.logInfo(CardReaderBridge.class,"selectCpu");
        Bundle args = new Bundle();
        int ret = cardManager.switchCard(0, args);
        if(ret != 0) return false;
        cardType = "cpu";
        return true;
    }

    /**
     * 选择磁条卡
     */
    @JavascriptInterface
    public boolean selectMag(){

        Logger.logInfo(CardReaderBridge.class,"selectMag");
        Bundle args = new Bundle();
        // Index 4 is the magnetic-stripe selection per the existing note; the label becomes "mag".
        int ret = cardManager.switchCard(4, args);
        if(ret != 0) return false;
        cardType = "mag";
        return true;
    }

    /**
     * 选择非接IC卡
     */
    @JavascriptInterface
    public boolean selectPicc(){

        Logger.logInfo(CardReaderBridge.class,"selectPicc");
        Bundle args = new Bundle();
        // Index 3, labelled "cpupicc"; on failure the label is left unchanged.
        int ret = cardManager.switchCard(3, args);
        if(ret != 0) return false;
        cardType = "cpupicc";
        return true;
    }

    /**
     * 选择PSAM1卡
     */
    @JavascriptInterface
    public boolean selectPsam(){

        Logger.logInfo(CardReaderBridge.class,"selectPsam");
        Bundle args = new Bundle();
        // Index 1, matching the slot-1 open calls labelled "psam1".
        int ret = cardManager.switchCard(1, args);
        if(ret != 0) return false;
        cardType = "psam1";
        return true;
    }

    /**
     * 选择PSAM2卡
     */
    @JavascriptInterface
    public boolean selectPsam2(){
        Logger.logInfo(CardReaderBridge.class,"selectPsam2");

        Bundle args = new Bundle();
        // Index 2, matching the slot-2 open calls labelled "psam2".
        int ret = cardManager.switchCard(2, args);
        if(ret != 0) return false;
        cardType = "psam2";
        return true;
    }

    /**
     * 选择PSAM2卡38400波特率
     */
    @JavascriptInterface
    public boolean selectPsam2By38400(){
        Logger.logInfo(CardReaderBridge.class,"selectPsam2By38400");
        Bundle args = new Bundle();
        // Same as selectPsam2, but also passes icccard-baudrate 0x13 to switchCard.
        args.putInt("icccard-baudrate",0X13);
        int ret = cardManager.switchCard(2, args);
        if(ret != 0) return false;
        cardType = "psam238400";
        return true;
    }

    /**
     * 选择PSAM1卡38400波特率
     */
    @JavascriptInterface
    public boolean selectPsamBy38400(){

        Logger.logInfo(CardReaderBridge.class,"selectPsamBy38400");
        Bundle args = new Bundle();
        // Same as selectPsam, but also passes icccard-baudrate 0x13 to switchCard.
        args.putInt("icccard-baudrate",0X13);
        int ret = cardManager.switchCard(1, args);
        if(ret != 0) return false;
        cardType = "psam138400";
        return true;
    }

    @JavascriptInterface
    public void setParams(PosCardManager.Parameters args){
        // Applies the caller's parameter object to the shared manager; the result is not returned.
        cardManager.setParameters(args);
    }


    @JavascriptInterface
    public void setRFRegister(int regA ,int regB) {
        accessoryManager.setRFRegister(0x3D,(byte) 0x27, regA);
        accessoryManager.setRFRegister(0x3E,(byte) 0x27, regB);

    }

    @JavascriptInterface
    public void transmitApduToCard(byte[] commandData,ApduCallback callback) {
        PosByteArray response = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        Logger.logInfo(CardReaderBridge.class,">>>>  apdu with " + cardType );
        // Synchronous exchange: the response and the status word holder are filled by the SDK, and
        // only code 0 leads to onResponse, which gets the raw sw buffer.
        int code = cardManager.transmitApduToCard(commandData, commandData.length, response,sw);
        Logger.logInfo(CardReaderBridge.class,"transmitApduToCard = " + code);
        if(code == 0){
            callback.onResponse(response,sw.buffer);
        }else{
            callback.onError();
        }
    }

    @JavascriptInterface
    public void transmitApduToIdCard(byte[] commandData,ApduCallback callback) {
        PosByteArray response = new PosByteArray();
        Logger.logInfo(CardReaderBridge.class,">>>>  apdu with " + cardType );
        // ID-card channel; there is no status word, so onResponse receives null as the second
        // argument.
        int code = cardManager.SidCardTransmitCmd(commandData, response);
        Logger.logInfo(CardReaderBridge.class,"transmitApduToCard = " +code);
        if(code == 0){
            callback.onResponse(response,null);
        }else{
            callback.onError();
        }
    }

    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] commandData,ApduCallback callback) {
        PosByteArray response = new PosByteArray();
        Logger.logInfo(CardReaderBridge.class,">>>>  apdu with " + cardType );
        // Memory-card channel; the bytes are sent as given, with none of the TLV building that the
        // 4442 helpers do.
        int code = cardManager.MemoryCardTransmitCmd(commandData, response);
        Logger.logInfo(CardReaderBridge.class,"transmitApduToMemoryCard = " +code);
        if(code == 0){
            callback.onResponse(response,null);
        }else{
            callback.onError();
        }
    }




    @JavascriptInterface
    public boolean updateMemory4442(byte[] data)
    {
        String cmdstr1= BcdUtil.bytesToHex(data,data.length);
        Logger.logInfo(CardReaderBridge.class,"updateMemory4442 :" +  cmdstr1 );

        PosByteArray response = new PosByteArray();

        byte[] buffer = new byte[1024];
        int len = 0;
        len = DataUtil.encodeTlv((short) 0x10, new byte[]{(byte) 0x07}, 0, buffer, len, 1);
        len = DataUtil.encodeTlv((short) 0x11, new byte[]{(byte) 0x05}, 0, buffer, len, 1);
        byte[] buffer1 = new byte[data.length];
        System.arraycopy(data, 0, buffer1, 0, data.length);

        len = DataUtil.encodeTlv((short) 0x17, buffer1, 0, buffer, len, data.length);
        byte[] cmd = new byte[len];
        String cmdstr = BcdUtil.bytesToHex(buffer, len);
        Logger.logInfo(CardReaderBridge.class,">>>>  cmd " + cmdstr);
        System.arraycopy(buffer, 0, cmd, 0, len);
        int code = cardManager.MemoryCardTransmitCmd(cmd, response);
        Logger.logInfo(CardReaderBridge.class,"MemoryCardTransmitCmd = " + code);
        if (code == 0) {
            return true;
        } else {
            return false;
        }
    }




    @JavascriptInterface
    public   boolean writeMemory4442(int writeoffset,byte[] writedata,int area )
    {

        String cmdstr1= BcdUtil.bytesToHex(writedata,writedata.length);
        Logger.logInfo(CardReaderBridge.class,"writeMemory4442  writeoffset:" + writeoffset +  " area:" + area + " writedata:" + cmdstr1);

        if(writedata.length>=256)
        {
            Logger.logInfo(CardReaderBridge.class,"readMemory4442出错，写数据长度不能超过256字节");
            return false;
        }
        PosByteArray response = new PosByteArray();

        byte[] buffer1 = new byte[1024];

        int len1 = 0;
        len1 =  DataUtil.encodeTlv((short) 0x10, new byte[]{(byte) 0x07}, 0, buffer1, len1, 1);
        len1 =  DataUtil.encodeTlv((short) 0x11, new byte[]{(byte) 0x03}, 0, buffer1, len1, 1);
        // area and writeoffset are truncated to one byte, so an offset of 300 encodes as 44.
        len1 =  DataUtil.encodeTlv((short) 0x12, new byte[]{(byte) area}, 0, buffer1, len1, 1);
        len1 =  DataUtil.encodeTlv((short) 0x15, new byte[]{(byte) writeoffset}, 0, buffer1, len1, 1);

        byte[] buffer2 = new byte[writedata.length];
        System.arraycopy(writedata,0,buffer2,0,writedata.length);

        len1 =  DataUtil.encodeTlv((short) 0x17, buffer2, 0, buffer1, len1, writedata.length);

        String cmdstr2= BcdUtil.bytesToHex(buffer1,len1);
        Logger.logInfo(CardReaderBridge.class,">>>>  cmd " +  cmdstr2 );
        byte[] cmd = new byte[len1];

        System.arraycopy(buffer1, 0, cmd, 0, len1);

        int code = cardManager.MemoryCardTransmitCmd(cmd, response);
        Logger.logInfo(CardReaderBridge.class,"MemoryCardTransmitCmd = " +code);

        if(code == 0){
           return true;
        }else{
            return false;
        }

    }



    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] commandData) {
        PosByteArray response = new PosByteArray();
        Logger.logInfo(CardReaderBridge.class,">>>>  apdu with " + cardType );
        int code = cardManager.SidCardTransmitCmd(commandData, response);
        Logger.logInfo(CardReaderBridge.class,"transmitApduToCard = " +code);
        if(code == 0){
            return response;
        }else{
            return null;
        }
    }

    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] commandData) {
        PosByteArray response = new PosByteArray();
        Logger.logInfo(CardReaderBridge.class,">>>>  apdu with " + cardType );
        int code = cardManager.MemoryCardTransmitCmd(commandData, response);
        Logger.logInfo(CardReaderBridge.class,"transmitApduToMemoryCard = " +code);
        if(code == 0){
            return response;
        }else{
            return null;
        }
    }

    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] commandData) {
        PosByteArray response = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        Logger.logInfo(CardReaderBridge.class,">>>>  apdu with " + cardType );
        int code = cardManager.transmitApduToCard(commandData, commandData.length, response,sw);
        Logger.logInfo(CardReaderBridge.class,"transmitApduToCard = " + code);
        if(code == 0){
            return new ApduResult(response,sw);
        }else{
            return null;
        }
    }



    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openIccAndDetectNotCloseOtherCard");

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        // Each timeout-0 method writes the captured values back after detecting; this also undoes
        // a zeroing left by an earlier ID-card detection.
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }


    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1_MagAndDetectNotCloseOtherCard");


        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(args1,  0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "M1mag";
        setRFRegister(rfRegisterA , rfRegisterB);

        return ret;

    }



    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPiccAndDetectNotCloseOtherCard");



        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }

    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetectBy38400NotCloseOtherCard");


        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1, 0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam238400";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }

    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetectNotCloseOtherCard");


        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1, 0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam2";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }


    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetectBy38400NotCloseOtherCard");


        Bundle args1 = new Bundle();

        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam138400";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }

    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetectNotCloseOtherCard");



        Bundle args1 = new Bundle();

        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam1";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }


    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1AndDetectNotCloseOtherCard");


        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);
        args1.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(args1,  0);
        Logger.logInfo(CardReaderBridge.class, "detectCard卡片监听 " + ret);

        cardType = "M1";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }
    @JavascriptInterface
    public int openM1AndDetect() {

        Logger.logInfo(CardReaderBridge.class,"openM1AndDetect");
        removeCard();

        int ret = cardManager.open(openMode, null);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(args1, 0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "M1";
        setRFRegister(rfRegisterA , rfRegisterB);

        return ret;

    }

    @JavascriptInterface
    public int openIDCardAndDetect() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openIDCardAndDetect");
        removeCard();
        setRFRegister(0x00 , 0x00);
        Bundle args = new Bundle();
        ret = cardManager.open(openMode, args);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 1);

        ret = cardManager.detectCard(args1, 0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "cpu";
        setRFRegister(rfRegisterA , rfRegisterB);

        return ret;


    }


    @JavascriptInterface
    public int openM1_MagAndDetect() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openM1_MagAndDetect");
        removeCard();

        Bundle args = new Bundle();
        args.putInt("magcard-fetch-data-type",1);
         ret = cardManager.open(6, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

         Bundle args1 = new Bundle();
        args1.putInt("picccard-mode", 109);

        ret = cardManager.detectCard(args1,  0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "M1mag";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }


    @JavascriptInterface
    public int openCPUAndDetect() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openCPUAndDetect2");
        removeCard();

        Bundle args = new Bundle();
        args.putInt("icccard-slot", 0);
        ret = cardManager.open(openMode, args);
        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);
        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putString("picccard-mode", "a,b,m");

        ret = cardManager.detectCard(args1,  0);

        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;
    }


    @JavascriptInterface
    public int openPsam2AndDetect() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetect");
        removeCard();


        Bundle args = new Bundle();
        args.putInt("icccard-slot",2);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam2";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;


    }


    @JavascriptInterface
    public int openPsamAndDetect() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetect");
        removeCard();


        Bundle args = new Bundle();
        args.putInt("icccard-slot",1);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);

        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);
        cardType = "psam1";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;


    }



    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsam2AndDetectBy38400");
        removeCard();


        Bundle args = new Bundle();
        args.putInt("icccard-slot",2);
        args.putInt("icccard-baudrate",0X13);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);
        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam238400";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;

    }


    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        int ret = -1;

        Logger.logInfo(CardReaderBridge.class,"openPsamAndDetectBy38400");
        removeCard();


        Bundle args = new Bundle();
        args.putInt("icccard-slot",1);
        args.putInt("icccard-baudrate",0X13);
        ret = cardManager.open(openMode, args);

        Logger.logInfo(CardReaderBridge.class,"open卡片监听 " + ret);

        Bundle args1 = new Bundle();
        args1.putInt("icccard-reset-after-detect", 0);

        args1.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(args1,0);
        Logger.logInfo(CardReaderBridge.class,"detectCard卡片监听 " + ret);

        cardType = "psam138400";
        setRFRegister(rfRegisterA , rfRegisterB);
        return ret;
    }

}
