/*
 * Drives card detection on the EMV core and turns each detected card or error into events for
 * CallbackRegistry. getInstance must run first, because it loads the shared TerminalSettings that
 * the listener and dealWithPiccEvent read. startCardDetect then registers eventListener, builds a
 * reader mask from the card configuration and transaction type, and starts detection. The listener
 * handles the first detected card: ICC hands off to PbocProcessor's handler, PICC runs QpbocFlow
 * through dealWithPiccEvent, and a magnetic stripe card is read track by track into a result
 * Intent. Each handled outcome unregisters the listener and reports as a type 0 or type 1 event.
 */
package app.emv.qpboc;

import android.content.Intent;

import app.emv.CardDataUtil;
import app.emv.BcdUtil;
import app.emv.HexUtil;
import app.emv.TerminalSettings;
import app.pinpad.ServiceManager;

import com.pos.sdk.emvcore.PosEmvCoreManager;

import trans.IccDataBuilder;
import trans.MagResultBuilder;
import trans.PiccResultBuilder;
import trans.TransConst;
import trans.TransResultBuilder;
import app.log.Logger;

public class PaymentController2 {
    private static PaymentController2 instance;
    /**
     * Set to true by the listener on the first detection event, and nothing in this class sets it
     * back to false.
     */
    public static boolean cardDetected = false;

    private static PbocProcessor transConfig = PbocProcessor.getInstance();
    /**
     * Fetched in startCardDetect and set to null by releaseEmvCore. The magnetic stripe branch
     * reads tracks through it, so that branch depends on a prior startCardDetect.
     */
    private static PosEmvCoreManager emvManager;
    /**
     * Assigned only inside getInstance. Until then, any use in dealWithPiccEvent or the listener
     * throws NullPointerException.
     */
    private static TerminalSettings terminalInfo;
    private static QpbocFlow simpleFlow = QpbocFlow.getInstance();

    /**
     * Transaction types other than 259, 260, 282 and 272 take the full qPBOC flow, which reports
     * on its own. Those four types run the synchronous flow and are reported here.
     */
    public static void dealWithPiccEvent(){
        Logger.logInfo(PaymentController2.class,"dealWithPiccEvent");
        if (terminalInfo.aidStore.getTransType() != 259 && terminalInfo.aidStore.getTransType() != 260
                && terminalInfo.aidStore.getTransType() != 282 && terminalInfo.aidStore.getTransType() != 272){
            Logger.logInfo(PaymentController2.class,"不走简易流程");
            // A null amount becomes "0" so preProcess always receives a value.
            if (terminalInfo.aidStore.getAmount() == null){
                terminalInfo.aidStore.setAmount("0");
            }
            simpleFlow.preProcess(terminalInfo.aidStore.getAmount());
            simpleFlow.doQpbocFlow();
            return;
        }
        Logger.logInfo(PaymentController2.class,"走简易流程");
        // A result of 0 is reported as onStop (type 5) with the ICC data Intent. Any other value
        // becomes err_code in an onPause (type 0) Intent with code 143; for example, result 3
        // gives err_code 3.
        int result = simpleFlow.doQpbocFlowSync();
        if(result == 0) {
            TransResultBuilder builder = new IccDataBuilder(new Intent());
            CallbackRegistry.getInstance().notifyTypeWithData(5, builder.build());
            return;
        }
        Intent i = new Intent();
        i.putExtra("state","activate_rf_card");
        i.putExtra("code", 143);
        i.putExtra("err_code", result);
        CallbackRegistry.getInstance().notifyTypeWithData(0, i);
    }

    private static PosEmvCoreManager.EventListener eventListener = new PosEmvCoreManager.EventListener() {
        @Override
        public void onCardDetected(PosEmvCoreManager posEmvCoreManager, int cardtype) {
            Logger.logInfo(PaymentController2.class,"onCardDetected = " + cardtype);
            // Only the first detection is handled. Because the flag is set before the switch, any
            // card type marks detection as done.
            if (!cardDetected) {
                cardDetected = true;
                switch (cardtype) {
                    case 1://ICC
                        // For each card type, counter, the code sent to onResultCode and the PICC
                        // builder's card type share one value: 259 for ICC, 260 for PICC and 258
                        // for the magnetic stripe.
                        terminalInfo.counter = 259;
                        TerminalSettings.getInstance().cryptoHelper.cardType = "icc";
                        terminalInfo.aidStore.setCardEntry(TransConst.ICC);
                        Logger.logInfo(PaymentController2.class,"icc");
                        // The listener is removed before reporting, so further events from this
                        // detection are not delivered here.
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        // onResultCode and onFinish run on separate threads started by
                        // CallbackRegistry, so this code does not fix their relative order.
                        // Message 1 then goes to PbocProcessor's handler.
                        CallbackRegistry.getInstance().notifyResult(1, 259, null);
                        CallbackRegistry.getInstance().notifyType(2);
                        transConfig.getHandler().sendEmptyMessage(1);
                        return;
                    case 2://PICC
                        terminalInfo.counter = 260;
                        TerminalSettings.getInstance().cryptoHelper.cardType = "picc";
                        terminalInfo.aidStore.setCardEntry(TransConst.PICC);
                        Logger.logInfo(PaymentController2.class, "已检测到 PICC ");
                        final PiccResultBuilder builder = new PiccResultBuilder(new Intent());
                        builder.setCardType(260);
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        CallbackRegistry.getInstance().notifyResult(1, 260, builder.build());
                        // Any exception from the contactless flow becomes an onPause with state
                        // PBOC and code 65297, so it does not propagate into the EMV core
                        // callback.
                        try {
                            dealWithPiccEvent();
                        }catch (Exception e){
                            Logger.logInfo(PaymentController2.class, "dealWithPiccEvent检测到异常 ");
                            Intent i = new Intent();
                            i.putExtra("state","PBOC");
                            i.putExtra("code", 65297);
                            CallbackRegistry.getInstance().notifyResult(0, i, null);
                        }
                        break;
                    case 4://磁条卡
                        Logger.logInfo(PaymentController2.class,"检测到磁条卡");
                        terminalInfo.counter = 258;
                        TerminalSettings.getInstance().cryptoHelper.cardType = "mag";
                        Intent intent = new Intent();
                        MagResultBuilder builder1 = new MagResultBuilder(intent);
                        String[] result = new String[3];
                        boolean[] indicator = new boolean[]{false, false, false};
                        Logger.logInfo(PaymentController2.class,"处理一磁道数据");
                        // Track 1 is optional, and its flag is set only when data comes back.
                        byte[] lpData1 = emvManager.EmvReadMagData(0x01);
                        if (lpData1 != null) {
                            result[0] = new String(lpData1);
                            indicator[0] = true;

                            Logger.logInfo(PaymentController2.class, "一磁道数据长度为：" + lpData1.length);
                        }
                        Logger.logInfo(PaymentController2.class,"处理二磁道数据");
                        byte[] lpData2 = emvManager.EmvReadMagData(0x02);
                        // Without track 2, the device is released and every flag is reported
                        // false, including track 1 even if it was read. The result then carries no
                        // track data.
                        if (lpData2 == null) {
                            emvManager.EmvDevRelease();
                            indicator[0] = false;
                            indicator[1] = false;
                            indicator[2] = false;
                            builder1.setTrackFlags(indicator);
                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                            CallbackRegistry.getInstance().notifyResult(1, 258, builder1.build());
                        } else {
                            result[1] = new String(lpData2);
                            int len = lpData2.length;
                            Logger.logInfo(PaymentController2.class, "获取二磁道数据 磁道数据长度为:" + len);
                            builder1.setTrack2(new String(lpData2));
                            // CardDataUtil derives the expiry date, service code and card number
                            // from the track 2 bytes. The number is also masked for the log and
                            // stored in aidStore.
                            builder1.setExpiryDate(CardDataUtil.getExpiryDate(lpData2));
                            builder1.setServiceCode(CardDataUtil.getServiceCode(lpData2));
                            indicator[1] = true;
                            byte[] lpData3 = emvManager.EmvReadMagData(0x03);
                            if (lpData3 != null) {
                                builder1.setTrack3(new String(lpData3));
                                indicator[2] = true;
                                result[2] = new String(lpData3);
                            }else{
                                indicator[2] = false;
                            }
                            builder1.setTrackFlags(indicator);
                            builder1.setCardNo(CardDataUtil.getCardNo(lpData2, lpData2.length));
                            Logger.logInfo(PaymentController2.class,"磁条卡maskcardno = " + CardDataUtil.maskCardNo(CardDataUtil.getCardNo(lpData2,lpData2.length),true));
                            builder1.setMaskedCardNo(CardDataUtil.maskCardNo(CardDataUtil.getCardNo(lpData2,lpData2.length),true));
                            terminalInfo.aidStore.setCardNo(CardDataUtil.getCardNo(lpData2, lpData2.length));

                            builder1.setTrackFlags(indicator);
                            builder1.setTracks(result);
                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                            // The track data is copied into the crypto helper before the result is
                            // sent, so it is already in place when onResultCode runs.
                            TerminalSettings.getInstance().cryptoHelper.trackInfo = builder1.getTrackData();
                            ServiceManager.getInstence().logInfo(TerminalSettings.getInstance().cryptoHelper.toLogString());
                            CallbackRegistry.getInstance().notifyResult(1, 258, builder1.build());
                        }
                        break;
                }
            }
            Logger.logInfo(PaymentController2.class, "unregisterListener");
        }

        @Override
        public void onInfo(PosEmvCoreManager posEmvCoreManager, int info, int detail) {
            Logger.logInfo(PaymentController2.class,"onInfo");
        }

        // Error 1 is reported with code -8 and every other error with code 170. Both paths
        // unregister the listener, set counter to 257 and send an onPause with state PBOC.
        @Override
        public void onError(PosEmvCoreManager posEmvCoreManager, int error, int detail) {
            Logger.logInfo(PaymentController2.class,"onError = " + error);
            Intent intent = new Intent();
            switch (error) {
                case 1:
                    PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                    terminalInfo.counter = 257;
                    intent.putExtra("state","PBOC");
                    intent.putExtra("code", -8);
                    Logger.logInfo(PaymentController2.class,"PosEmvErrCode.EXCEPTION_ERR");
                    CallbackRegistry.getInstance().notifyTypeWithData(0,intent);
                    break;
                default:
                    PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                    terminalInfo.counter = 257;
                    intent.putExtra("state","PBOC");
                    intent.putExtra("code", 170);
                    Logger.logInfo(PaymentController2.class,"PosEmvErrCode.EXCEPTION_ERR");
                    CallbackRegistry.getInstance().notifyTypeWithData(0,intent);
                    break;
            }

            Logger.logInfo(PaymentController2.class, "unregisterListener");

        }
    };

    /**
     * Loads TerminalSettings and hands it to QpbocFlow only on the first call. Later calls just
     * return the instance.
     */
    public static PaymentController2 getInstance(){
        if (instance == null) {
            Logger.logInfo(PaymentController2.class,"实例化comService");
            terminalInfo = TerminalSettings.getInstance();
            instance = new PaymentController2();
            simpleFlow.setAppContext(terminalInfo);
            Logger.logInfo(PaymentController2.class,"获取comService");
        }
        Logger.logInfo(PaymentController2.class,"初始化comService完成");
        return instance;
    }


    /**
     * Returns the EmvDevDetect result. A nonzero result unregisters the listener at once, while 0
     * leaves it registered to receive the detection events.
     */
    public int startCardDetect(){
    	Logger.logInfo(PaymentController2.class,"SendMagCardInitCmd>>>");
        // releaseEmvCore nulls emvManager, so the check below always fetches a fresh default
        // manager.
        releaseEmvCore();
        if (emvManager == null) {
            emvManager  = PosEmvCoreManager.getDefault();
        }

        Logger.logInfo(PaymentController2.class,"registerListener");
        PosEmvCoreManager.getDefault().registerListener(eventListener);
        Logger.logInfo(PaymentController2.class,"进入设备检测----寻卡");
        // The mask combines bits from the card configuration. For example, magnetic stripe plus IC
        // card enabled gives 0x02 | 0x01 = 0x03.
        int DEV_MODE = 0;
        if (terminalInfo.aidStore.getCardConfig().isMagCardUsed()) {
            Logger.logInfo(PaymentController2.class, "isMagCardUsed");
            DEV_MODE |= 0x02; //MAG CARD
            Logger.logInfo(PaymentController2.class, "DevMode = " + 0x02);
        }
        if (terminalInfo.aidStore.getCardConfig().isICCardUsed()) {
            Logger.logInfo(PaymentController2.class, "isICCardUsed");
            DEV_MODE |= 0x01; //IC CARD
            Logger.logInfo(PaymentController2.class, "DevMode = " + DEV_MODE);
        }
        if (terminalInfo.aidStore.getCardConfig().isRFCardUsed()) {
            Logger.logInfo(PaymentController2.class, "isRFCardUsed");
            DEV_MODE |= 0x04; //RF CARD
            Logger.logInfo(PaymentController2.class, "DevMode = " + DEV_MODE);
        }
        Logger.logInfo(PaymentController2.class, "DevMode = " + DEV_MODE);
        // When the configuration enables no reader, all three are tried with mask 0x07.
        if (DEV_MODE == 0) {
            DEV_MODE = 0x07;
        }
        // RF detection stays enabled only for these transaction types
        if((TerminalSettings.getInstance().aidStore.getTransType() == 258) ||
                (TerminalSettings.getInstance().aidStore.getTransType() == 259) ||
                (TerminalSettings.getInstance().aidStore.getTransType() == 260) ||
                (TerminalSettings.getInstance().aidStore.getTransType() == 278) ||
                (TerminalSettings.getInstance().aidStore.getTransType() == 280) ||
                (TerminalSettings.getInstance().aidStore.getTransType() == 281) ||
                (TerminalSettings.getInstance().aidStore.getTransType() == 282)) {
        }else{
            // Clears only the RF bit. For example, 0x07 with transaction type 261 becomes 0x03,
            // while type 259 keeps 0x07.
            DEV_MODE &= (~0x04);
        }
        emvManager.EmvEnvInit();
    	// The first two bytes of the terminal transaction attributes are overwritten only when
    	// aidStore reports them as not set. Otherwise the existing values stay.
    	if (!terminalInfo.aidStore.isTransAttrSet()) {
            byte[] attr = emvManager.QPbocGetTerminalTransAttr();
            attr[0] = 0x36;
            attr[1] = (byte) 0x80;
    		emvManager.QPbocSetTerminalTransAttr(attr);	
    	}
        String emvGetTermInfo = emvManager.EmvGetTermInfo().toString();
        Logger.logInfo(PaymentController2.class,"EmvGetTermInfo = " + emvGetTermInfo);
        String QPbocGetTerminalTransAttr = BcdUtil.bytesToHex(emvManager.QPbocGetTerminalTransAttr(),emvManager.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(PaymentController2.class,"QPbocGetTerminalTransAttr = " + QPbocGetTerminalTransAttr);
        // The timeout passed to EmvDevDetect is 1000 times timeoutMinutes; for example, 2 gives
        // 2000.
        final int timeout = 1000 * TerminalSettings.getInstance().timeoutMinutes;

        int ret = emvManager.EmvDevDetect(DEV_MODE, timeout);
        Logger.logInfo(PaymentController2.class,"EmvDevDetect() >>>> ret :" + ret);
        if (ret != 0) {
            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
        }
        return ret;
    }

    /**
     * Does nothing when no manager is held. Otherwise it releases the device and drops the
     * reference, so the next startCardDetect fetches a new one.
     */
    public void releaseEmvCore(){
        if(emvManager != null) {
            emvManager.EmvDevRelease();
            emvManager = null;
        }
    }
}
