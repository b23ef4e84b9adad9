/*
 * Runs a PBOC/EMV chip-card transaction as a chain of message codes posted to a Handler on the
 * main looper. Each case calls one PosEmvCoreManager step and then either posts the next code or
 * hands control outward through CallbackRegistry.notifyResult and stops. State shared between
 * steps lives in this singleton's fields and in TerminalSettings (aidStore, aidParams,
 * capkParams). A normal run goes 1 → 102 → 2/100 → 3 → 51 → 5 → 6/7/11 → 12 → 9000 → 9999, with
 * 9999 reporting approval or failure. processOnlineResult is a second way to finish online
 * processing, and it reports through sendTransResult.
 */
package app.emv.qpboc;

import app.pinpad.ServiceManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.emv.BcdUtil;
import app.emv.CardDataUtil;
import app.emv.DataUtil;
import app.emv.FileStore;
import app.emv.HexUtil;
import app.emv.HexUtils;
import app.emv.TerminalSettings;

import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import trans.ApprovalBuilder;
import trans.BalanceBuilder;
import trans.IccDataBuilder;
import trans.LogBuilder;
import trans.OnlineResponse;
import trans.PrepareDataBuilder;
import trans.TransConst;

import app.i18n.I18n;
import app.log.Logger;

/**
 * Singleton reached through getInstance. The other methods use the static app and emvManager
 * without null checks, so getInstance must have run before any of them is called.
 */
public class PbocProcessor {
    /**
     * Kernel handle used by every method. getInstance sets it lazily, setEmvManager can replace
     * it, and it is public, so other classes can work with the same kernel instance.
     */
    public static PosEmvCoreManager emvManager = null;
    private static PbocProcessor instance = null;
    /**
     * TerminalSettings singleton, assigned on the first getInstance call. Its aidStore carries
     * amount, type, flags and results from one handler step to the next.
     */
    private static TerminalSettings app = null;
    /**
     * Candidate application names written by loadAppList for indices below the kernel's
     * application count. getAppNames returns the unbroken run of non-null entries from index 0,
     * which is why every slot is cleared before each fill. An application count above 32 throws
     * during the fill.
     */
    private String[] appNames = new String[32];
    /**
     * Index of the application chosen through setAppIndex, read by message 2. setAppIndex keeps it
     * at zero or above.
     */
    private int appIndex;
    /**
     * Cursor into cvmTypes. Message 5 resets it to 0 after loading the CVM list, and each pass
     * through message 6 moves it forward by one.
     */
    private int cvmIndex = 0;
    /**
     * CVM codes written by EmvGetCvmList. Message 6 handles them one at a time in array order.
     */
    private byte[] cvmTypes = new byte[32];
    /**
     * Message 6 resets this to 0 for each CVM. Message 7 uses it only to tell the first PIN
     * prompt, which has empty text, from a retry prompt.
     */
    private int pinRetry = 0;// 密码重试次数
    /**
     * 0 when the host reply code counts as accepted and 3 otherwise. It is passed to
     * EmvOnlineTrans and later makes the stored return code -99 instead of the kernel result.
     */
    private int onlineResult = 0;
    /**
     * Set to 7 while a PIN prompt is pending and to 9000 when terminal processing returns 6. This
     * class writes the field but never reads it back.
     */
    public int state;
    /**
     * Reset to 0 when a card-log transaction (type 281) starts. Message 3000 only writes it to the
     * log.
     */
    private int logIndex = 0;

    /**
     * Read from the kernel on the first initTransaction and kept from then on. Later transactions
     * edit this same object: initTransaction rewrites its flags and message 3 rewrites bTermEcSpt
     * before setting it back into the kernel.
     */
    PosTermInfo termInfo = null;

    /**
     * 0 for a normal transaction and 1 for card-log reading. It chooses the EmvCreateAppList mode
     * and whether selection uses EmvSelectApp or EmvSelectAppForLog.
     */
    private int logMode = 0;
    /**
     * Host reply stored by setIntent. Message 9000 and processOnlineResult both read it through
     * OnlineResponse, so it must be set before either of them runs.
     */
    private Intent intent = null;
    /**
     * True once EmvCreateAppList has succeeded, which lets loadAppList select a lone application
     * by itself. Message 2 clears it after a failed selection, so the next list step shows the
     * list instead of repeating the automatic pick.
     */
    private boolean appListReady = false;

    // 按消息码驱动的 PBOC 交易流程
    private Handler handler = new Handler(TerminalSettings.getInstance().context.getMainLooper()) {
        // The Handler is built on the context's main looper, so every step runs on the main
        // thread, one message at a time. An exception thrown in any case reaches the catch at the
        // end and is reported as callback 0 with state PBOC and code 65297.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Logger.logInfo(getClass(), "msg.what = " + what);
            try {
                switch (msg.what) {
                    // Entry step. A cash-collection transaction has its amount replaced by
                    // TransConst.cashAmount before initTransaction runs. initTransaction then
                    // posts 102, 9998 or 9999 itself. The IccStarted flag is set after
                    // initTransaction returns, including when it has already posted a failure.
                    case 1: {
                        Logger.logInfo(getClass(), "Begin Icc");
                        // The cash-collection check is repeated inside initTransaction, so a
                        // cash-collection amount is applied twice, with the same value both times.
                        boolean cashCollection = app.aidStore.isCashCollection();
                        Logger.logInfo(getClass(), " >>22mApp.mCurrTran.isCashCollection() : " + cashCollection);
                        if (app.aidStore.isCashCollection()) {
                            String amt = TransConst.cashAmount;
                            Logger.logInfo(getClass(), "金额的为：" + amt);
                            app.aidStore.setAmount(TransConst.cashAmount);
                        }
                        String amt = app.aidStore.getAmount();
                        Logger.logInfo(getClass(), " >>22mApp.mCurrTran.setAmt: " + amt);
                        initTransaction();
                        app.aidStore.setIccStarted(true);
                        return;
                    }
                    // Builds or reuses the candidate list. loadAppList either selects the
                    // application itself and posts 100, or sends the names through callback 3 and
                    // posts nothing.
                    case 102: {
                        loadAppList();
                        return;
                    }
                    // Selects the application chosen through setAppIndex, using the log variant
                    // when logMode is 1. A kernel exception ends the run with return code -5. A
                    // nonzero result clears appListReady and posts 102 again, so the caller gets
                    // the list back instead of an automatic pick. Zero moves on to 100.
                    case 2: {
                        int index = appIndex;
                        Logger.logInfo(getClass(), "选择的应用为 = " + index);
                        int ret;
                        try {
                            if (logMode == 0) {
                                ret = emvManager.EmvSelectApp(appIndex, 0);
                            } else {
                                ret = emvManager.EmvSelectAppForLog(appIndex, 1, 0);
                            }
                        } catch (Exception e) {
                            app.aidStore.setIcResult(I18n.getInstance().localize("IC卡交互异常", "IC card interaction exception"));
                            app.aidStore.setIcRetCode(-5);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        try {
                            // Every kernel result is copied to the pinpad service's last error
                            // code. A failure while copying is printed and ignored, so it cannot
                            // stop the flow.
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret != 0) {
                            appListReady = false;
                            handler.sendEmptyMessage(102);
                            return;
                        }
                        handler.sendEmptyMessage(100);
                        return;
                    }
                    // Routes by transaction type once an application is selected: 281 goes to
                    // card-log reading (3000) and 280 to the electronic-cash balance (2000). Any
                    // other type needs a positive amount to go on to processing options (3). A
                    // null or zero amount raises callback 9 and posts nothing. A non-numeric
                    // amount makes Long.parseLong throw, which ends in the 65297 notice.
                    case 100: {
                        boolean needAmt = app.aidStore.isbNeedAmt();
                        Logger.logInfo(getClass(), "mApp.mCurrTran.isbNeedAmt(): " + needAmt);
                        if (app.aidStore.getTransType() == 281) {
                            handler.sendEmptyMessage(3000);
                            return;
                        }
                        if (app.aidStore.getTransType() == 280) {
                            handler.sendEmptyMessage(2000);
                            return;
                        }
                        if (app.aidStore.getAmount() != null && Long.parseLong(app.aidStore.getAmount()) > 0L) {
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        CallbackRegistry.getInstance().notifyResult(9, null, null);
                        return;
                    }
                    // Sets electronic-cash support on the cached termInfo before processing
                    // options are requested. Support is on when EC is enabled in aidStore.
                    // Otherwise it is on only when the selected AID (tag 4F) starts with the
                    // EC-only AID. The AID hex is kept for the checks below, and a missing 4F
                    // leaves it as an empty string.
                    case 3: {
                        termInfo.bTermEcSpt = 0;
                        String aid;
                        if (app.aidStore.isEcEnabled()) {
                            Logger.logInfo(getClass(), "设置支持电子现金为1");
                            termInfo.bTermEcSpt = 1;
                            byte[] ecAidBytes = emvManager.EmvGetTlvData(0x4F);
                            aid = ecAidBytes != null ? HexUtil.toHexString(ecAidBytes, 0, ecAidBytes.length) : "";
                        } else {
                            byte[] aidBytes = emvManager.EmvGetTlvData(0x4F);
                            if (aidBytes != null) {
                                aid = HexUtil.toHexString(aidBytes, 0, aidBytes.length);
                                if (aid.startsWith("A000000333010106")) {
                                    Logger.logInfo(getClass(), "Only Ec Business");
                                    termInfo.bTermEcSpt = 1;
                                }
                            } else {
                                aid = "";
                            }
                        }
                        // The edited termInfo is written to the kernel here. The later
                        // EmvGetTermInfo calls only log what the kernel holds.
                        String termText = termInfo.toString();
                        Logger.logInfo(getClass(), "设置到EMV内核的termInfo2:" + termText);
                        emvManager.EmvSetTermInfo(termInfo);
                        String kernelText = emvManager.EmvGetTermInfo().toString();
                        Logger.logInfo(getClass(), "终端参数2:" + kernelText);
                        // The EC-only AID is refused unless the transaction type is 258, 279 or
                        // 278 or the transaction is a transfer. A refusal ends the run through
                        // 9999 with return code -5.
                        if ("A000000333010106".equals(aid) && app.aidStore.getTransType() != 258 && app.aidStore.getTransType() != 279
                                && app.aidStore.getTransType() != 278 && !app.aidStore.isbTransfer()) {
                            app.aidStore.setIcResult(I18n.getInstance().localize("不支持该应用", "The application is not supported"));
                            app.aidStore.setIcRetCode(-5);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        // The card organisation code comes from the five-byte AID prefix. The
                        // prefixes cannot overlap, so at most one setter runs. An AID with none of
                        // these prefixes leaves whatever value aidStore already held.
                        if (aid.startsWith("A000000003")) {
                            app.aidStore.setCardOrg("VIS");
                        }
                        if (aid.startsWith("A000000004")) {
                            app.aidStore.setCardOrg("MCC");
                        }
                        if (aid.startsWith("A000000005")) {
                            app.aidStore.setCardOrg("MAE");
                        }
                        if (aid.startsWith("A000000065")) {
                            app.aidStore.setCardOrg("JCB");
                        }
                        if (aid.startsWith("A000000333")) {
                            app.aidStore.setCardOrg("CUP");
                        }
                        // The amount is converted with DataUtil.toEmvAmount, handed to the kernel
                        // and then cleared to null. A later pass through message 100 therefore
                        // finds no amount and raises callback 9.
                        String emvAmt = DataUtil.toEmvAmount(app.aidStore.getAmount());
                        Logger.logInfo(getClass(), "设置到EMV内核的金额为:" + emvAmt);
                        emvManager.EmvInputAmt(DataUtil.toEmvAmount(app.aidStore.getAmount()), "");
                        app.aidStore.setAmount(null);
                        String kernelText3 = emvManager.EmvGetTermInfo().toString();
                        Logger.logInfo(getClass(), "终端参数3:" + kernelText3);
                        // Requests processing options from the card (GPO). Any nonzero result ends
                        // the run with its getErrorMessage text and return code. Success moves on
                        // to reading records (51).
                        int ret = emvManager.EmvGetProcOpt();
                        Logger.logInfo(getClass(), "EmvGetProcOpt() >>>>   ret : " + ret);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret != 0) {
                            app.aidStore.setIcResult(getErrorMessage(ret));
                            app.aidStore.setIcRetCode(ret);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        String kernelText4 = emvManager.EmvGetTermInfo().toString();
                        Logger.logInfo(getClass(), "终端参数4:" + kernelText4);
                        handler.sendEmptyMessage(51);
                        return;
                    }
                    // Reads the application records and then copies PAN, expiry, card sequence
                    // number and track 2 into aidStore and an IccDataBuilder. Here only a negative
                    // result counts as failure. A failure also shows a short Toast with the
                    // localized message before ending through 9999.
                    case 51: {
                        Logger.logInfo(getClass(), "goto PbocIccReadAppData ");
                        int ret = emvManager.EmvReadRecordData();
                        Logger.logInfo(getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + ret);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret < 0) {
                            Logger.logInfo(getClass(), "readRecordAppData error:" + ret);
                            app.aidStore.setIcResult(getErrorMessage(ret));
                            app.aidStore.setIcRetCode(ret);
                            Toast.makeText(TerminalSettings.getInstance().context, app.aidStore.getIcResult(), Toast.LENGTH_SHORT).show();
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        IccDataBuilder iccData = new IccDataBuilder(new Intent());
                        // The PAN hex has its trailing F padding trimmed. The same PAN goes to
                        // aidStore, the builder and the shared cardInfo, and a masked copy goes to
                        // the builder. A missing tag 5A throws here and ends in the 65297 notice.
                        byte[] panBytes = emvManager.EmvGetTlvData(0x5A);
                        String pan = DataUtil.trimTrailingF(HexUtil.toHexString(panBytes, 0, panBytes.length));
                        app.aidStore.setCardNo(pan);
                        iccData.setPan(pan);
                        TerminalSettings.getInstance().cardInfo.cardNo = pan;
                        iccData.setMaskedPan(CardDataUtil.maskCardNo(pan, true));
                        // Tag 9F74 present marks an electronic-cash transaction and turns type 258
                        // into 279. Tag 9F74 absent clears the flag and turns 279 back into 258.
                        // Any other type is left unchanged.
                        if (emvManager.EmvGetTlvData(0x9F74) != null) {
                            Logger.logInfo(getClass(), "有电子现金发卡行授权码");
                            app.aidStore.setbEcBusiness(true);
                            if (app.aidStore.getTransType() == 258) {
                                app.aidStore.setTransType(279);
                            }
                        } else {
                            Logger.logInfo(getClass(), "没有电子现金发卡行授权码");
                            app.aidStore.setbEcBusiness(false);
                            if (app.aidStore.getTransType() == 279) {
                                app.aidStore.setTransType(258);
                            }
                        }
                        // For EC transactions, the exception-file check is switched on in the
                        // kernel's current terminal info and then run. Any nonzero result ends the
                        // run with that code.
                        if (app.aidStore.isbEcBusiness()) {
                            Logger.logInfo(getClass(), "电子现金检查异常文件");
                            PosTermInfo info = emvManager.EmvGetTermInfo();
                            info.bExceptionFile = 1;
                            String infoText = info.toString();
                            Logger.logInfo(getClass(), "设置到EMV内核的termInfo3:" + infoText);
                            emvManager.EmvSetTermInfo(info);
                            int checkRet = emvManager.EmvCheckException();
                            Logger.logInfo(getClass(), "电子现金检查异常文件ret = " + checkRet);
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(checkRet);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (checkRet != 0) {
                                Logger.logInfo(getClass(), "readRecordAppData error:" + checkRet);
                                app.aidStore.setIcResult(getErrorMessage(checkRet));
                                app.aidStore.setIcRetCode(checkRet);
                                handler.sendEmptyMessage(9999);
                                return;
                            }
                        }
                        // aidStore receives the whole 5F24 value as hex, while the builder
                        // receives its first two bytes swapped. For bytes 25 12 31, aidStore gets
                        // 251231 and the builder 1225. With fewer than two bytes the builder's
                        // expiry is null, and a missing 5F24 throws.
                        byte[] expBytes = emvManager.EmvGetTlvData(0x5F24);
                        String exp = HexUtil.toHexString(expBytes, 0, expBytes.length);
                        Logger.logInfo(getClass(), " " + exp);
                        app.aidStore.setExpDate(HexUtil.toHexString(expBytes, 0, expBytes.length));
                        if (expBytes.length >= 2) {
                            iccData.setExpDate(HexUtil.toHexString(new byte[]{expBytes[1], expBytes[0]}, 0, 2));
                        } else {
                            iccData.setExpDate(null);
                        }
                        // When the card has no sequence number (5F34), null is stored in both
                        // aidStore and the builder, so no value from an earlier card carries over.
                        byte[] seqBytes = emvManager.EmvGetTlvData(0x5F34);
                        if (seqBytes != null) {
                            String seq = HexUtil.toHexString(seqBytes, 0, seqBytes.length);
                            Logger.logInfo(getClass(), "  " + seq);
                            app.aidStore.setCardSeqNo(HexUtil.toHexString(seqBytes, 0, seqBytes.length));
                            iccData.setCardSeqNo(HexUtil.toHexString(seqBytes, 0, seqBytes.length));
                        } else {
                            app.aidStore.setCardSeqNo(null);
                            iccData.setCardSeqNo(null);
                        }
                        // aidStore keeps the ASCII bytes of the full track-2 hex, padding
                        // included. The builder gets the same hex with trailing F characters
                        // removed, set both as track 2 and as track-2 data.
                        byte[] track2Bytes = emvManager.EmvGetTlvData(0x57);
                        String track2Hex = HexUtil.toHexString(track2Bytes, 0, track2Bytes.length);
                        app.aidStore.setTrack2(track2Hex.getBytes());
                        // 去掉末尾的填充 F
                        int length;
                        // Steps back over trailing F characters. For 6212D2512F the length goes
                        // from 10 to 9 and the result is 6212D2512. A string made only of F
                        // characters shrinks to empty.
                        for (length = track2Hex.length(); length > 0 && track2Hex.charAt(length - 1) == 'F'; length--) {
                        }
                        String track2 = track2Hex.substring(0, length);
                        int track2Len = track2.length();
                        Logger.logInfo(getClass(), " 磁道数据长度为:" + track2Len);
                        iccData.setTrack2(track2);
                        iccData.setTrack2Data(track2);
                        // Callback 5 hands the card data outward, and nothing is posted here. Card
                        // authentication runs only when message 5 is posted again.
                        CallbackRegistry.getInstance().notifyResult(5, iccData.build(), null);
                        return;
                    }
                    // Offline data authentication followed by processing restrictions. EmvCardAuth
                    // fails on any nonzero result, but EmvProcRestric fails only on a negative
                    // one. A -11 from either is also written to the log as a decline before the
                    // run ends through 9999.
                    case 5: {
                        Logger.logInfo(getClass(), "goto PbocIccCardAuth ");
                        int ret = emvManager.EmvCardAuth();
                        Logger.logInfo(getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + ret);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret != 0) {
                            if (ret == -11) {
                                String error = getErrorMessage(ret);
                                Logger.logInfo(getClass(), "交易拒绝:" + error);
                            }
                            app.aidStore.setIcResult(getErrorMessage(ret));
                            app.aidStore.setIcRetCode(ret);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        int restrictRet = emvManager.EmvProcRestric();
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(restrictRet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (restrictRet < 0) {
                            if (restrictRet == -11) {
                                String error = getErrorMessage(restrictRet);
                                Logger.logInfo(getClass(), "交易拒绝:" + error);
                            }
                            app.aidStore.setIcResult(getErrorMessage(restrictRet));
                            app.aidStore.setIcRetCode(restrictRet);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        cvmIndex = 0;
                        // The CVM list is loaded into cvmTypes and the cursor reset to 0 before
                        // cardholder verification starts, so each transaction walks its own list
                        // from the first entry.
                        emvManager.EmvGetCvmList(cvmTypes);
                        handler.sendEmptyMessage(6);
                        return;
                    }
                    // Handles the next CVM entry. Type 288 skips verification by posting 8, which
                    // does nothing further. Otherwise the entry at cvmIndex is taken and the
                    // cursor moves forward, so each pass uses up one entry. Going past entry 31
                    // throws and ends in the 65297 notice.
                    case 6: {
                        Logger.logInfo(getClass(), "bigin to PbocHolderVerifyInitial");
                        int nowType = cvmIndex;
                        Logger.logInfo(getClass(), "NowType:" + nowType);
                        byte currentCvm = cvmTypes[cvmIndex];
                        Logger.logInfo(getClass(), "pCvmType[NowType]:" + (int) currentCvm);
                        if (app.aidStore.getTransType() == 288) {
                            handler.sendEmptyMessage(8);
                            return;
                        }
                        pinRetry = 0;
                        byte cvmType = cvmTypes[cvmIndex++];
                        // Code 0 returns without posting anything, so the flow stops here. Code 4
                        // (offline enciphered PIN) only writes to the log. Codes 30 and 31 go
                        // straight to verification (11). Any code without its own case posts 6
                        // again to take the next entry.
                        switch (cvmType) {
                            case 0:
                                return;
                            // Plain PIN. Types 287 and 290, and type 289 with input mode 1, report
                            // a plain-PIN result of 0 without prompting and go to verification.
                            // Otherwise callback 6 is raised with FALSE and 3, and nothing is
                            // posted.
                            case 1:
                                // 明文 PIN
                                if (app.aidStore.getTransType() == 287) {
                                    emvManager.EmvSetPlainVerifyResult(0);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                if (app.aidStore.getTransType() == 290) {
                                    emvManager.EmvSetPlainVerifyResult(0);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                if (app.aidStore.getTransType() == 289 && app.aidStore.getInputMode() == 1) {
                                    emvManager.EmvSetPlainVerifyResult(0);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                Logger.logInfo(getClass(), "need plainverify!");
                                CallbackRegistry.getInstance().notifyResult(6, Boolean.FALSE, 3);
                                return;
                            // Online PIN, with the same three bypass cases as plain PIN but
                            // reported through EmvSetOnlinePinResult. Otherwise callback 6 is
                            // raised with TRUE instead of FALSE, which is how a receiver can tell
                            // online from plain.
                            case 2:
                                // 联机 PIN
                                if (app.aidStore.getTransType() == 287) {
                                    emvManager.EmvSetOnlinePinResult(0);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                if (app.aidStore.getTransType() == 290) {
                                    emvManager.EmvSetOnlinePinResult(0);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                if (app.aidStore.getTransType() == 289 && app.aidStore.getInputMode() == 1) {
                                    emvManager.EmvSetOnlinePinResult(0);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                Logger.logInfo(getClass(), "need online pin verify!");
                                CallbackRegistry.getInstance().notifyResult(6, Boolean.TRUE, 3);
                                return;
                            case 4:
                                Logger.logInfo(getClass(), "需要脱机密文PIN!");
                                return;
                            case 30:
                            case 31:
                                handler.sendEmptyMessage(11);
                                return;
                            // Cardholder ID check. A missing ID type (9F62) or ID number (9F61)
                            // sets the result to -1 and goes to verification. Otherwise a prompt
                            // naming the document type is built, and callback 4 receives the
                            // prompt and the ID number decoded with the platform default charset.
                            case 32: {
                                // 持卡人证件验证
                                byte[] certTypeBytes = emvManager.EmvGetTlvData(0x9F62);
                                if (certTypeBytes == null) {
                                    emvManager.EmvSetCertVerifyResult(-1);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                // The type byte's hex text is parsed as a decimal number. For
                                // example, byte 02 gives "02" and then 2, the passport label. A
                                // byte such as 0A has letters in its hex and throws, which ends in
                                // the 65297 notice. Values above 5 get no label at all.
                                int certType = Integer.parseInt(HexUtil.toHexString(certTypeBytes, 0, certTypeBytes.length));
                                byte[] certNoBytes = emvManager.EmvGetTlvData(0x9F61);
                                if (certNoBytes == null) {
                                    emvManager.EmvSetCertVerifyResult(-1);
                                    handler.sendEmptyMessage(11);
                                    return;
                                }
                                String certNo = new String(certNoBytes, 0, certNoBytes.length);
                                String prompt = I18n.getInstance().localize("请核对证件,", "Please check the documents,");
                                switch (certType) {
                                    case 0:
                                        prompt = prompt + I18n.getInstance().localize("身份证:", "Id card:");
                                        break;
                                    case 1:
                                        prompt = prompt + I18n.getInstance().localize("军官证:", "Certificate of officers:");
                                        break;
                                    case 2:
                                        prompt = prompt + I18n.getInstance().localize("护照:", "Passport:");
                                        break;
                                    case 3:
                                        prompt = prompt + I18n.getInstance().localize("入境证:", "The entry card:");
                                        break;
                                    case 4:
                                        prompt = prompt + I18n.getInstance().localize("临时身份证:", "Temporary identity card:");
                                        break;
                                    case 5:
                                        prompt = prompt + I18n.getInstance().localize("其它证件:", "Other documents:");
                                        break;
                                    default:
                                        break;
                                }
                                CallbackRegistry.getInstance().notifyResult(4, prompt, certNo);
                                return;
                            }
                            default:
                                handler.sendEmptyMessage(6);
                                return;
                        }
                    }
                    // Prepares the PIN prompt. When the kernel's PIN try count is 1, the plain-PIN
                    // result is forced to -22 and verification (11) runs without another prompt.
                    // The first call after message 6 uses an empty prompt. Later calls choose the
                    // last-chance text for count 2, the offline-PIN text for count 4, and the
                    // retry text for any other count.
                    case 7: {
                        state = 7;
                        int pinCnt = emvManager.EmvCheckPinCnt();
                        Logger.logInfo(getClass(), "pin cnt:" + pinCnt);
                        if (pinCnt == 1) {
                            emvManager.EmvSetPlainVerifyResult(-22);
                            handler.sendEmptyMessage(11);
                            return;
                        }
                        String prompt = "";
                        if (pinRetry == 0) {
                            pinRetry = pinRetry + 1;
                        } else {
                            prompt = pinCnt == 2
                                    ? I18n.getInstance().localize("密码错误,请重新输入,这是最后一次机会",
                                    "Password error, please re-enter, this is the last chance")
                                    : pinCnt == 4
                                    ? I18n.getInstance().localize("请输入脱机Pin", "Please enter the offline Pin")
                                    : I18n.getInstance().localize("密码错误,请重新输入", "Password error, please re-enter");
                        }
                        Logger.logInfo(getClass(), "go pboc.PbocVerifyPlainPin");
                        // The prompt is only stored in aidStore and no message is posted. The flow
                        // goes on when another code is posted to the handler.
                        app.aidStore.setPinPrompt(prompt);
                        return;
                    }
                    // Codes 8 and 9 post nothing, so the flow stops until some other code arrives.
                    case 8:
                    case 9:
                        return;
                    // Completes cardholder verification in the kernel. A result of -99 asks for
                    // the next CVM, so 6 is posted with the cursor already moved on. Any other
                    // negative result ends the run. Zero or positive moves to risk management
                    // (12).
                    case 11: {
                        Logger.logInfo(getClass(), "begin to PbocHolderVerify");
                        int ret = emvManager.EmvDoHolderVerify();
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret == -99) {
                            handler.sendEmptyMessage(6);
                            return;
                        }
                        if (ret < 0) {
                            if (ret == -11) {
                                String error = getErrorMessage(ret);
                                Logger.logInfo(getClass(), "交易拒绝:" + error);
                            }
                            app.aidStore.setIcResult(getErrorMessage(ret));
                            app.aidStore.setIcRetCode(ret);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        Logger.logInfo(getClass(), " PbocHolderVerify ok");
                        handler.sendEmptyMessage(12);
                        return;
                    }
                    // Runs terminal risk management and then terminal action processing, and the
                    // EmvTransProc result picks the path. A result of 6 sets state 9000 and posts
                    // nothing. A result of 0 is an offline approval and -31 builds an online
                    // request. A result of -11, or any other value, ends the run with its message.
                    case 12: {
                        emvManager.EmvRiskManagement();
                        Logger.logInfo(getClass(), "Emv Trans Proc");
                        int ret = emvManager.EmvTransProc();
                        Logger.logInfo(getClass(), "Emv Trans Proc:ret = " + ret);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ret == 6) {
                            state = 9000;
                            return;
                        }
                        // Offline approval. The card info is published, the beeper sounds, the
                        // response code is set to 00 and the return code to 0. The text for 0 is
                        // the approval text that message 9999 checks for.
                        if (ret == 0) {
                            String result = getErrorMessage(ret);
                            Logger.logInfo(getClass(), "交易结束:" + result);
                            ServiceManager.getInstence().setCardInfo(TerminalSettings.getInstance().cardInfo.getInfo());
                            ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);
                            app.aidStore.setF39RetCode("00");
                            app.aidStore.setIcResult(getErrorMessage(ret));
                            app.aidStore.setIcRetCode(ret);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        // Online request. Field 55 is built first and then read back from
                        // app.aidParams[55]. The request carries the AC (9F26), the first byte of
                        // DF31 as script flag, the card sequence number, field 55 as hex and the
                        // tag 5F data. When the kernel has script results, it also carries field
                        // 55 followed by those results.
                        if (ret == -31) {
                            // 请求联机
                            PrepareDataBuilder prepareData = new PrepareDataBuilder(new Intent());
                            Logger.logInfo(getClass(), "准备联机!");
                            byte[] aidBytes = emvManager.EmvGetTlvData(0x4F);
                            // buildField55 must run before aidParams[55] is read below. For
                            // transaction types outside its list it returns -1 and stores nothing,
                            // so the field keeps whatever it held before.
                            buildField55();
                            byte[] acBytes = emvManager.EmvGetTlvData(0x9F26);
                            if (acBytes != null) {
                                prepareData.setAc(HexUtil.toHexString(acBytes, 0, acBytes.length));
                            }
                            byte[] df31Bytes = emvManager.EmvGetTlvData(0xDF31);
                            if (df31Bytes != null) {
                                String df31 = HexUtil.toHexString(df31Bytes, 0, df31Bytes.length);
                                Logger.logInfo(getClass(), "[0xDF31]: " + df31);
                                prepareData.setScriptFlag(df31Bytes[0]);
                            }
                            byte[] seqBytes = emvManager.EmvGetTlvData(0x5F34);
                            if (seqBytes != null) {
                                prepareData.setCardSeqNo(HexUtil.toHexString(seqBytes, 0, seqBytes.length));
                            }
                            prepareData.setField55(HexUtil.toHexString(app.aidParams[55].value, 0, app.aidParams[55].length));
                            byte[] extraBytes = emvManager.EmvGetTlvData(0x5F);
                            if (extraBytes != null) {
                                prepareData.setExtraData(HexUtil.toHexString(extraBytes, 0, extraBytes.length));
                            }
                            byte[] scriptResult = emvManager.EmvGetScriptResult();
                            if (scriptResult != null) {
                                prepareData.setScriptData(HexUtil.toHexString(app.aidParams[55].value, 0, app.aidParams[55].length)
                                        + HexUtil.toHexString(scriptResult, 0, scriptResult.length));
                            }
                            // A card with the EC-only AID cannot go online unless the transaction
                            // is a transfer. The run ends as declined with return code -1. The
                            // comparison uses the first eight AID bytes only.
                            if (aidBytes != null && aidBytes.length >= 8
                                    && "A000000333010106".equals(HexUtil.toHexString(aidBytes, 0, 8))
                                    && !app.aidStore.isbTransfer()) {
                                app.aidStore.setIcResult(I18n.getInstance().localize("交易拒绝", "Transaction declined to"));
                                app.aidStore.setIcRetCode(-1);
                                handler.sendEmptyMessage(9999);
                                return;
                            }
                            // An EC transaction that goes online is switched back to type 258 and
                            // has its EC flag cleared before callback 7 sends the request.
                            if (app.aidStore.isbEcBusiness()) {
                                app.aidStore.setTransType(258);
                                app.aidStore.setbEcBusiness(false);
                            }
                            ServiceManager.getInstence().setCardInfo(TerminalSettings.getInstance().cardInfo.getInfo());
                            CallbackRegistry.getInstance().notifyResult(7, prepareData.build(), null);
                            return;
                        }
                        if (ret == -11) {
                            String error = getErrorMessage(ret);
                            Logger.logInfo(getClass(), "交易拒绝:" + error);
                            app.aidStore.setIcResult(getErrorMessage(ret));
                            app.aidStore.setIcRetCode(ret);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        String error = getErrorMessage(ret);
                        Logger.logInfo(getClass(), "交易异常:" + error);
                        app.aidStore.setIcResult(getErrorMessage(ret));
                        app.aidStore.setIcRetCode(ret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    // Feeds the host reply held in this.intent to the kernel. Codes 00, 10, 11,
                    // 01, A2, A4, A5 and A6 count as accepted (onlineResult 0), and any other code
                    // as rejected (3). The code sent to the kernel stays 00 for accepted codes
                    // except 01, which is sent as it is. A rejected code is also sent as it is.
                    case 9000: {
                        OnlineResponse response = new OnlineResponse(PbocProcessor.this.intent);
                        String retCode = app.aidStore.getF39RetCode();
                        Logger.logInfo(getClass(), "mApp.mCurrTran.getF39RetCode(): " + retCode);
                        String rspCode = response.getRspCode();
                        Logger.logInfo(getClass(), "RspCode = " + rspCode);
                        Logger.logInfo(getClass(), "联机后处理---1");
                        String sentCode = "00";
                        if ("01".equals(rspCode)) {
                            byte[] cardNoBytes = emvManager.EmvGetTlvData(0x5A);
                            new String(cardNoBytes, 0, cardNoBytes.length);
                            onlineResult = 0;
                            sentCode = rspCode;
                        } else if ("00".equals(rspCode) || "10".equals(rspCode) || "11".equals(rspCode)) {
                            onlineResult = 0;
                        } else if ("A2".equals(rspCode) || "A4".equals(rspCode) || "A5".equals(rspCode) || "A6".equals(rspCode)) {
                            onlineResult = 0;
                        } else {
                            onlineResult = 3;
                            sentCode = rspCode;
                        }
                        Logger.logInfo(getClass(), "联机后处理---2");
                        // ARPC and script arrive as hex text and are turned into bytes. A null
                        // field becomes a null array with length 0 in the kernel call.
                        byte[] arpc;
                        if (response.getArpc() != null) {
                            String arpcText = response.getArpc();
                            Logger.logInfo(getClass(), "压缩ARPC " + arpcText);
                            arpc = HexUtil.hexStringToBytes(response.getArpc(), response.getArpc().length());
                        } else {
                            arpc = null;
                        }
                        byte[] script;
                        if (response.getScript() != null) {
                            String scriptText = response.getScript();
                            Logger.logInfo(getClass(), "压缩脚本数据  " + scriptText);
                            script = HexUtil.hexStringToBytes(response.getScript(), response.getScript().length());
                        } else {
                            script = null;
                        }
                        Logger.logInfo(getClass(), "联机后处理---3");
                        int arpcLen;
                        if (arpc != null) {
                            String arpcHex = HexUtil.toHexString(arpc, 0, arpc.length);
                            Logger.logInfo(getClass(), "ARPC:" + arpcHex);
                            arpcLen = arpc.length;
                        } else {
                            arpcLen = 0;
                        }
                        int scriptLen;
                        if (script != null) {
                            String scriptHex = BcdUtil.bytesToHex(script, script.length);
                            Logger.logInfo(getClass(), "Script:" + scriptHex);
                            scriptLen = script.length;
                            // The script data is scanned for a 0x71 or 0x72 byte anywhere in it.
                            // The result only changes which log line is written.
                            if (!HexUtil.containsByte(script, (byte) 0x71) && !HexUtil.containsByte(script, (byte) 0x72)) {
                                Logger.logInfo(getClass(), "Script数据不包含脚本数据，请核实！");
                            } else {
                                Logger.logInfo(getClass(),
                                        "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
                            }
                        } else {
                            scriptLen = 0;
                        }
                        byte[] rspBytes;
                        // The response code goes to the kernel as its ASCII bytes, so 00 becomes
                        // 0x30 0x30.
                        if (sentCode != null) {
                            rspBytes = sentCode.getBytes();
                        } else {
                            rspBytes = null;
                        }
                        Logger.logInfo(getClass(), "联机后处理---4");
                        int result = onlineResult;
                        Logger.logInfo(getClass(), "onlineResult = " + result);
                        String rspHex = rspBytes != null ? BcdUtil.bytesToHex(rspBytes, rspBytes.length) : null;
                        Logger.logInfo(getClass(), "rspCode = " + rspHex);
                        if (arpc != null) {
                            String arpcHex = HexUtil.toHexString(arpc, 0, arpc.length);
                            Logger.logInfo(getClass(), "authCode = " + arpcHex);
                        } else {
                            Logger.logInfo(getClass(), "authCode = null");
                        }
                        Logger.logInfo(getClass(), "authCodelen = " + arpcLen);
                        if (script != null) {
                            String scriptHex = HexUtil.toHexString(script, 0, script.length);
                            Logger.logInfo(getClass(), "script = " + scriptHex);
                        } else {
                            Logger.logInfo(getClass(), "script = null");
                        }
                        Logger.logInfo(getClass(), "scriptlen = " + scriptLen);
                        String rspHex2 = rspBytes != null ? BcdUtil.bytesToHex(rspBytes, rspBytes.length) : null;
                        Logger.logInfo(getClass(), "rspCode2 = " + rspHex2);
                        // Hands the reply to the kernel with an empty authorisation code of length
                        // 0. The returned ret drives the branches further down.
                        int ret = emvManager.EmvOnlineTrans(onlineResult, rspBytes, "".getBytes(), 0, arpc, arpcLen, script, scriptLen);
                        Logger.logInfo(getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The TVR read after online processing overwrites tag 95 in the stored
                        // field 55 copies below. A missing TVR would throw when its hex is taken.
                        byte[] tvr = emvManager.EmvGetTlvData(0x95);
                        HashMap<String, String> scriptMap = new HashMap<>();
                        scriptMap = FileStore.readMap("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
                        String mapText = String.valueOf(scriptMap);
                        Logger.logInfo(getClass(), ">>>>>script data >>>>" + mapText);
                        // 用新的 TVR 替换已存 55 域中的 95 标签
                        if (scriptMap != null) {
                            Logger.logInfo(getClass(), ">>>>>script data f55>>>>");
                            String str = scriptMap.get("field55");
                            if (str != null) {
                                int position = str.indexOf("9505");
                                if (position >= 0) {
                                    str = str.substring(0, position) + str.substring(position + 14);
                                    FileStore.writeValue(Context.MODE_PRIVATE, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat",
                                            "field55", str + "9505" + HexUtil.toHexString(tvr, 0, tvr.length).substring(0, 10));
                                }
                            }
                        }
                        // Clearing the map has no effect on the file. The stored value was
                        // rewritten above through FileStore.writeValue.
                        if (scriptMap != null) {
                            scriptMap.clear();
                        }
                        // The reverse file's field55 gets the same tag-95 replacement, so a later
                        // reversal carries the TVR from after online processing.
                        HashMap<String, String> reverseMap = FileStore.readMap("/data/data/com.android.cuppos_aidl/reverse.dat");
                        if (reverseMap != null) {
                            String str = reverseMap.get("field55");
                            if (str != null) {
                                int position = str.indexOf("9505");
                                if (position >= 0) {
                                    str = str.substring(0, position) + str.substring(position + 14);
                                    FileStore.writeValue(Context.MODE_PRIVATE, "/data/data/com.android.cuppos_aidl/reverse.dat",
                                            "field55", str + "9505" + HexUtil.toHexString(tvr, 0, tvr.length).substring(0, 10));
                                }
                            }
                        }
                        // For transfers the electronic-cash balance is read again after online
                        // processing and stored as decimal text.
                        if (app.aidStore.isbTransfer()) {
                            int balance = emvManager.EmvReadEcBalance();
                            app.aidStore.setBalance("" + balance);
                        }
                        byte[] scriptResult = emvManager.EmvGetScriptResult();
                        if (scriptResult != null) {
                            String resultHex = HexUtil.toHexString(scriptResult, 0, scriptResult.length);
                            Logger.logInfo(getClass(), "scriptresult: " + resultHex);
                        } else {
                            Logger.logInfo(getClass(), "criptresult  is null... ");
                        }
                        // Script results are wrapped as a DF31 TLV in a 256-byte buffer. aidStore
                        // receives the whole buffer, not just the encoded part.
                        byte[] scriptTlv = new byte[256];
                        if (scriptResult != null) {
                            DataUtil.encodeTlv((short) 0xDF31, scriptResult, 0, scriptTlv, 0, scriptResult.length);
                        }
                        if (scriptResult != null) {
                            app.aidStore.setScriptResult(scriptTlv);
                        }
                        // For transfers, bit 0x20 or 0x10 in the fifth TVR byte fails the
                        // transaction. Type 290 records reason 106 in pinpadStore, and a revoke
                        // saves the ATC (9F36) for reversal as 9F3602 plus its hex. The run then
                        // ends with return code -1.
                        if (app.aidStore.isbTransfer()) {
                            byte[] tvrCheck = emvManager.EmvGetTlvData(0x95);
                            if (tvrCheck != null && ((tvrCheck[4] & 0x20) == 32 || (tvrCheck[4] & 0x10) == 16)) {
                                String voucher = new String(app.capkParams[11].value);
                                Logger.logInfo(getClass(), "Voucher: " + voucher);
                                if (app.aidStore.getTransType() == 290) {
                                    app.pinpadStore.setReason("106");
                                }
                                byte[] atc = emvManager.EmvGetTlvData(0x9F36);
                                if (app.aidStore.isRevoke()) {
                                    FileStore.saveReversal("atc", "9F3602" + HexUtil.toHexString(atc, 0, atc.length));
                                }
                                app.aidStore.setIcResult(I18n.getInstance().localize("交易失败", "Transaction failure"));
                                app.aidStore.setIcRetCode(-1);
                                handler.sendEmptyMessage(9999);
                                return;
                            }
                        }
                        Logger.logInfo(getClass(), "  ret :" + ret);
                        // On a zero result the kernel's AC, CID and TVR are read. The outcome then
                        // falls through to the text for 0, which is the approval text.
                        if (ret == 0) {
                            byte[] ac = emvManager.EmvGetTlvData(0x9F26);
                            if (ac != null) {
                                new StringBuilder("").append("9F2608").append(HexUtil.toHexString(ac, 0, ac.length));
                            }
                            byte[] cid = emvManager.EmvGetTlvData(0x9F27);
                            HexUtil.toHexString(cid, 0, cid.length);
                            byte[] tvrAfter = emvManager.EmvGetTlvData(0x95);
                            if (tvrAfter != null) {
                                byte tvrByte = tvrAfter[4];
                            }
                        } else if (ret == -11 && onlineResult == 0) {
                            if (app.aidStore.isRevoke()) {
                                emvManager.EmvGetTlvData(0x9F36);
                            }
                            if (arpc == null) {
                                app.aidStore.setIcResult(I18n.getInstance().localize("交易失败,请联系发卡行",
                                        "If the transaction fails, please contact the issuing bank"));
                                app.aidStore.setIcRetCode(-1);
                                handler.sendEmptyMessage(9999);
                                return;
                            }
                            byte[] tvrDenial = emvManager.EmvGetTlvData(0x95);
                            if (tvrDenial != null && (tvrDenial[4] & 0x40) == 64) {
                                app.aidStore.setIcResult(I18n.getInstance().localize("交易失败,请联系发卡行",
                                        "If the transaction fails, please contact the issuing bank"));
                                app.aidStore.setIcRetCode(-1);
                                handler.sendEmptyMessage(9999);
                                return;
                            }
                        }
                        // The result text always comes from ret. When the host rejected the
                        // transaction (onlineResult 3), the return code becomes -99 instead of
                        // ret, so a host refusal can be told apart from kernel codes in aidStore.
                        app.aidStore.setIcResult(getErrorMessage(ret));
                        if (onlineResult == 3) {
                            app.aidStore.setIcRetCode(-99);
                        } else {
                            app.aidStore.setIcRetCode(ret);
                        }
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    // Magnetic-stripe fallback. Callback 0 is notified with state PBOC and code
                    // 65281, and the fallback flag is set. initTransaction posts this for
                    // application-list errors -1, -2, -4 and -6.
                    case 9998: {
                        Intent info = new Intent();
                        info.putExtra("state", "PBOC");
                        info.putExtra("code", 65281);
                        CallbackRegistry.getInstance().notifyResult(0, info, null);
                        app.aidStore.setFallback(true);
                        return;
                    }
                    // Balance inquiry (type 280). A negative balance reports code 65292 through
                    // callback 0. Otherwise the balance is stored and paired with the currency
                    // from tag 9F51 as hex, or with 0156 when the card has none, and delivered
                    // through callback 10.
                    case 2000: {
                        int balance = emvManager.EmvReadEcBalance();
                        Logger.logInfo(getClass(), "balance:" + balance);
                        if (balance < 0) {
                            Intent info = new Intent();
                            info.putExtra("state", "PBOC");
                            info.putExtra("code", 65292);
                            CallbackRegistry.getInstance().notifyResult(0, info, null);
                            return;
                        }
                        Logger.logInfo(getClass(), "获取电子现金货币代码及第二货币信息");
                        BalanceBuilder balanceData = new BalanceBuilder(new Intent());
                        app.aidStore.setBalance(String.valueOf(balance));
                        byte[] currency = ServiceManager.getInstence().getCard().getEmvData(0x9F51);
                        if (currency != null) {
                            String currencyHex = BcdUtil.bytesToHex(currency, currency.length);
                            Logger.logInfo(getClass(), "9F51tagbytes:" + currencyHex);
                            balanceData.setBalance(HexUtil.toHexString(currency, 0, currency.length), balance);
                        } else {
                            Logger.logInfo(getClass(), "9F51获取为null");
                            balanceData.setBalance("0156", balance);
                        }
                        CallbackRegistry.getInstance().notifyResult(10, balanceData.build(), null);
                        return;
                    }
                    // Card-log inquiry (type 281). Up to ten log records go into a LogBuilder
                    // together with their count and are delivered through callback 10's neighbour,
                    // callback 11. An empty list still sends callback 11 with count 0.
                    case 3000: {
                        LogBuilder logData = new LogBuilder(new Intent());
                        Logger.logInfo(getClass(), "开始读取交易明细数据");
                        int index = logIndex;
                        Logger.logInfo(getClass(), "iLogIndex :" + index);
                        List<String> logs = readLastTenLogs();
                        for (int i = 0; i < logs.size(); i++) {
                            logData.setLog(i, logs.get(i));
                        }
                        logData.setCount(logs.size());
                        CallbackRegistry.getInstance().notifyResult(11, logData.build(), null);
                        return;
                    }
                    // Last step of every path. Result tags are collected as hex, with the label
                    // (50) and tag FF21 decoded as GBK text, and any missing tag gives null. TVR
                    // and TSI go to aidStore. Approval is decided by comparing icResult with the
                    // localized approval text, so a null icResult throws and ends in the 65297
                    // notice.
                    case 9999: {
                        // 交易结束，收集结果数据
                        byte[] tvrBytes = emvManager.EmvGetTlvData(0x95);
                        String tvr = tvrBytes != null ? HexUtil.toHexString(tvrBytes, 0, tvrBytes.length) : null;
                        byte[] tsiBytes = emvManager.EmvGetTlvData(0x9B);
                        String tsi = tsiBytes != null ? HexUtil.toHexString(tsiBytes, 0, tsiBytes.length) : null;
                        byte[] tcBytes = emvManager.EmvGetTlvData(0x9F26);
                        String tc = tcBytes != null ? HexUtil.toHexString(tcBytes, 0, tcBytes.length) : null;
                        byte[] aidBytes = emvManager.EmvGetTlvData(0x84);
                        String aid = aidBytes != null ? HexUtil.toHexString(aidBytes, 0, aidBytes.length) : null;
                        byte[] atcBytes = emvManager.EmvGetTlvData(0x9F36);
                        String atc = atcBytes != null ? HexUtil.toHexString(atcBytes, 0, atcBytes.length) : null;
                        byte[] labelBytes = emvManager.EmvGetTlvData(0x50);
                        String appLabel;
                        if (labelBytes != null) {
                            try {
                                appLabel = new String(labelBytes, "GBK");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                appLabel = null;
                            }
                        } else {
                            appLabel = null;
                        }
                        byte[] apnBytes = emvManager.EmvGetTlvData(0xFF21);
                        String apn;
                        if (apnBytes != null) {
                            try {
                                apn = new String(apnBytes, "GBK");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                apn = null;
                            }
                        } else {
                            apn = null;
                        }
                        byte[] iadBytes = emvManager.EmvGetTlvData(0x9F10);
                        String iad = iadBytes != null ? HexUtil.toHexString(iadBytes, 0, iadBytes.length) : null;
                        byte[] aipBytes = emvManager.EmvGetTlvData(0x82);
                        String aip = aipBytes != null ? HexUtil.toHexString(aipBytes, 0, aipBytes.length) : null;
                        byte[] csnBytes = emvManager.EmvGetTlvData(0x5F34);
                        String csn = csnBytes != null ? HexUtil.toHexString(csnBytes, 0, csnBytes.length) : null;
                        byte[] unpredictableBytes = emvManager.EmvGetTlvData(0x9F37);
                        String unpredictable = unpredictableBytes != null
                                ? HexUtil.toHexString(unpredictableBytes, 0, unpredictableBytes.length) : null;
                        byte[] cvmrBytes = emvManager.EmvGetTlvData(0x9F34);
                        String cvmr = cvmrBytes != null ? HexUtil.toHexString(cvmrBytes, 0, cvmrBytes.length) : null;
                        byte[] termCapBytes = emvManager.EmvGetTlvData(0x9F33);
                        String termCap = termCapBytes != null ? HexUtil.toHexString(termCapBytes, 0, termCapBytes.length) : null;
                        app.aidStore.setTvr(tvr);
                        app.aidStore.setTsi(tsi);
                        String icResult = app.aidStore.getIcResult();
                        Logger.logInfo(getClass(), "  ### ALEX ###   mApp.mCurrTran.getIcResult() :" + icResult);
                        // On approval, callback 8 receives 513 and an ApprovalBuilder over an
                        // intent holding the collected tags. Any other result sends 516 with an
                        // empty intent.
                        if (app.aidStore.getIcResult().equals(I18n.getInstance().localize("批准", "approval"))) {
                            Intent result = new Intent();
                            result.putExtra("TC", tc);
                            result.putExtra("TVR", tvr);
                            result.putExtra("AID", aid);
                            result.putExtra("ATC", atc);
                            result.putExtra("TSI", tsi);
                            Logger.logInfo(getClass(), "APP_LABEL = " + appLabel);
                            result.putExtra("APP_LABEL", appLabel);
                            result.putExtra("APN", apn);
                            result.putExtra("IAD", iad);
                            result.putExtra("AIP", aip);
                            result.putExtra("CSN", csn);
                            result.putExtra("Unpr Num", unpredictable);
                            result.putExtra("CVMR", cvmr);
                            result.putExtra("Term Cap", termCap);
                            ApprovalBuilder approval = new ApprovalBuilder(result);
                            approval.setResult(0);
                            // The approval AC is built from the first 8 bytes of 9F26. A value
                            // shorter than 8 bytes would make the hex conversion read past its
                            // end.
                            byte[] acBytes = emvManager.EmvGetTlvData(0x9F26);
                            if (acBytes != null) {
                                String acText = String.valueOf(acBytes);
                                Logger.logInfo(getClass(), "0x9F26[outdata]:" + acText);
                                approval.setAc(HexUtil.toHexString(acBytes, 0, 8));
                            }
                            String issuerScript = String.valueOf(app.aidStore.getIssuerScript());
                            Logger.logInfo(getClass(), "[getIssuerScript]:" + issuerScript);
                            if (app.aidStore.getIssuerScript() != null) {
                                approval.setIssuerScript(HexUtil.toHexString(app.aidStore.getIssuerScript(), 0,
                                        app.aidStore.getIssuerScript().length));
                            }
                            Logger.logInfo(getClass(), "onTransactionResult----11");
                            // The reverse field 55 (TVR, 9F1E, 9F10) goes with the approval as
                            // hex, for use in any later reversal.
                            byte[] reverseField55 = buildReverseField55();
                            approval.setReverseField55(HexUtil.toHexString(reverseField55, 0, reverseField55.length));
                            CallbackRegistry.getInstance().notifyResult(8, 513, approval.build());
                        } else {
                            CallbackRegistry.getInstance().notifyResult(8, 516, new Intent());
                        }
                        return;
                    }
                    default:
                        return;
                }
            } catch (Exception e) {
                // Exceptions from any step end here. The flow does not continue, and callback 0
                // gets state PBOC with code 65297.
                String error = e.getMessage();
                Logger.logInfo(getClass(), "PBOC流程出错" + error);
                Intent info = new Intent();
                info.putExtra("state", "PBOC");
                info.putExtra("code", 65297);
                CallbackRegistry.getInstance().notifyResult(0, info, null);
            }
        }
    };

    /**
     * Lazily sets the settings reference, the singleton and the kernel, and calls EmvEnvInit once
     * when the kernel is first fetched. The three checks are independent, so a kernel already
     * installed through setEmvManager is kept. Creating the instance also creates the Handler on
     * the main looper.
     */
    public static PbocProcessor getInstance() {
        if (app == null) {
            Logger.logInfo(PbocProcessor.class, "获取posapplication");
            app = TerminalSettings.getInstance();
        }
        if (instance == null) {
            Logger.logInfo(PbocProcessor.class, "实例化PbocAppActivity");
            instance = new PbocProcessor();
        }
        if (emvManager == null) {
            Logger.logInfo(PbocProcessor.class, "初始化emv内核");
            emvManager = PosEmvCoreManager.getDefault();
            emvManager.EmvEnvInit();
        }

        return instance;
    }

    /**
     * Reads card log records 1 to 10 in order and stops at the first null record. An exception
     * while reading counts as a null record. aidStore's log list is cleared to null first and then
     * set to the result, so a card with no logs leaves an empty list there.
     */
    private List<String> readLastTenLogs() {
        Logger.logInfo(PbocProcessor.class, "getLastTenDetailInquiryInfo() >>>>>");
        String log = null;
        app.aidStore.setCardLogs(null);
        List<String> logList = new ArrayList<>();
        for (int i = 1; i < 11; i++) {
            try {
                log = emvManager.EmvReadCardLog(i);
            } catch (Exception e) {
                log = null;
                Logger.logInfo(PbocProcessor.class, "读取日志出现异常 = " + e.getMessage());
            }
            System.out.println("%%%5pboc读取数据:" + log);
            if (log == null) {
                Logger.logInfo(PbocProcessor.class, "log is null ....");
                break;
            }
            logList.add(log);
        }
        app.aidStore.setCardLogs(logList);
        Logger.logInfo(PbocProcessor.class, "end getLastTenDetailInquiryInfo()");
        return logList;
    }

    /**
     * Writes TVR (first 5 bytes) and TSI (first 2 bytes) to aidStore. On approval it fills an
     * ApprovalBuilder over the given intent with result 0, the first 8 AC bytes, the issuer script
     * and the reverse field 55 as hex characters. Tags 95 and 9B must be present or the hex
     * conversion throws. Nothing is posted or notified from here.
     */
    public void sendTransResult(Intent intent) {
        byte[] tvr = emvManager.EmvGetTlvData(0x95);
        String TVR = HexUtil.toHexString(tvr, 0, 5);
        byte[] tsi = emvManager.EmvGetTlvData(0x9b);
        String TSI = HexUtil.toHexString(tsi, 0, 2);
        app.aidStore.setTvr(TVR);
        app.aidStore.setTsi(TSI);
        String result = app.aidStore.getIcResult();
        Logger.logInfo(PbocProcessor.class, "  ### ALEX ###   mApp.mCurrTran.getIcResult() :" + result);
        // Approval is detected by matching the localized approval text, the same test message 9999
        // uses. Any return code whose getErrorMessage text is that text, such as 0 or 5, counts.
        if (app.aidStore.getIcResult().equals(I18n.getInstance().localize("批准", "approval"))) {
            ApprovalBuilder builder = new ApprovalBuilder(intent);
            builder.setResult(0);
            builder.setAc(HexUtil.toHexString(emvManager.EmvGetTlvData(0x9F26), 0, 8));
            if (app.aidStore.getIssuerScript() != null) {
                builder.setIssuerScript(HexUtil.toHexString(app.aidStore.getIssuerScript(), 0, app.aidStore.getIssuerScript().length));
            }
            FileStore.readMap("/data/data/com.android.cuppos_aidl/reverse.dat");
            byte[] revfield55 = buildReverseField55();
            int rev_field55_len = revfield55.length;
            // Each byte becomes two hex characters, so the character buffer is twice the field
            // length; three bytes give six characters.
            byte[] field55 = new byte[rev_field55_len * 2];
            BcdUtil.bytesToHexCharsInto(revfield55, 0, field55, 0, field55.length, true);
            builder.setReverseField55(new String(field55, 0, field55.length));
        }
    }


    /**
     * Adopts the given kernel only when none is set yet. A null argument always switches to the
     * default kernel and runs EmvEnvInit again, even when a kernel already exists. A non-null
     * argument is ignored when a kernel is already present.
     */
    public void setEmvManager(PosEmvCoreManager emv) {
        if (emvManager == null) {
            emvManager = emv;
        }
        if (emv == null) {
            emvManager = PosEmvCoreManager.getDefault();
            emvManager.EmvEnvInit();
        }
    }

    /**
     * Builds field 55 for financial transaction types. Tags are read from the kernel in a fixed
     * order into a 256-byte buffer, and each encodeTlv call starts at the offset the previous one
     * returned. The used part is copied out, logged through parseField55 and stored in
     * app.aidParams[55]. Other types return -1 and store nothing; success returns 0.
     */
    public int buildField55() {
        Logger.logInfo(PbocProcessor.class, "setF55_BILL...");
        int ret = 0;
        byte[] field55 = new byte[256];
        int len = 0;

        int funType = app.aidStore.getTransType();
        Logger.logInfo(PbocProcessor.class, "funType = " + funType);

        // Only these transaction type codes build the field. Any other code reaches the default
        // branch and returns -1 before the buffer is used.
        switch (app.aidStore.getTransType()) {
            case 258:
            case 259:
            case 260:
            case 261:
            case 270:
            case 274:
            case 275:
            case 276:
            case 278:
            case 279:
            case 283:
            case 287:
            case 288:
            case 289:
            case 290:
                String tag = String.valueOf(emvManager);
                Logger.logInfo(PbocProcessor.class, " %%%%     mPosEmv : " + tag);
                byte[] bytes_data = emvManager.EmvGetTlvData(0x9F26);
                if (bytes_data != null) {
                    String rel_bytes_data = BcdUtil.bytesToHex(bytes_data, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F26[appCryp]:" + rel_bytes_data);
                    // Fixed lengths are passed for the core tags: 8 for the AC, 4 for the
                    // unpredictable number, 2 for the ATC, 5 for the TVR and so on. Variable tags
                    // such as the IAD pass their own length.
                    len = DataUtil.encodeTlv((short) 0x9F26, bytes_data, 0, field55, len, 8);
                }
                bytes_data = emvManager.EmvGetTlvData(0x9F10);
                byte[] iad = bytes_data;
                if (bytes_data != null) {
                    String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F10[IAD]:" + istr_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F10, bytes_data, 0, field55, len, bytes_data.length);
                }
                // When the card gave no CID (9F27), one is derived from the fifth IAD byte through
                // toCid. If both 9F27 and 9F10 are missing, no 9F27 entry is added. An IAD shorter
                // than 5 bytes throws here.
                bytes_data = emvManager.EmvGetTlvData(0x9F27);
                byte[] field55_CID = null;
                if (bytes_data != null) {
                    String str_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "1>>>>0x9F27[CID]:" + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F27, bytes_data, 0, field55, len, 1);
                } else if (iad != null) {
                    // 卡片未返回 CID 时由 IAD 推算
                    byte cid = toCid(iad[4]);
                    field55_CID = new byte[]{cid};
                    String cid_value = HexUtil.toHexString(field55_CID, 0, field55_CID.length);
                    Logger.logInfo(PbocProcessor.class, "2>>>>0x9F27[CID]:" + cid_value);
                    len = DataUtil.encodeTlv((short) 0x9F27, field55_CID, 0, field55, len, field55_CID.length);
                }
                bytes_data = emvManager.EmvGetTlvData(0x9F37);
                if (bytes_data != null) {
                    String str_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F37[unpredNum]:" + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F37, bytes_data, 0, field55, len, 4);
                }

                bytes_data = emvManager.EmvGetTlvData(0x9F36);
                if (bytes_data != null) {
                    String str_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F36[ATC]:" + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F36, bytes_data, 0, field55, len, 2);
                }

                bytes_data = emvManager.EmvGetTlvData(0x95);
                if (bytes_data != null) {
                    String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x95[TVR]:" + istr_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x95, bytes_data, 0, field55, len, 5);
                }

                bytes_data = emvManager.EmvGetTlvData(0x9A);
                if (bytes_data != null) {
                    String str_bytes_data = BcdUtil.bytesToHex(bytes_data, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9A[transDate]: " + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9A, bytes_data, 0, field55, len, 3);
                }

                bytes_data = emvManager.EmvGetTlvData(0x9C);
                if (bytes_data != null) {
                    String str_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9C[transType]:" + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9C, bytes_data, 0, field55, len, 1);
                }

                // When the amount (9F02) is absent, no 9F02 entry is written. The placeholder
                // assigned in that branch is not encoded.
                bytes_data = emvManager.EmvGetTlvData(0x9F02);
                if (bytes_data == null) {
                    Logger.logInfo(PbocProcessor.class, "0x9F02 is null");
                    bytes_data = "000000".getBytes();
                } else {
                    String str_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F02[transAmount]:" + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F02, bytes_data, 0, field55, len, 6);
                }

                bytes_data = emvManager.EmvGetTlvData(0x5F2A);
                if (bytes_data != null) {
                    String str_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x5F2A[currencyCode]:" + str_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x5F2A, bytes_data, 0, field55, len, 2);
                }

                bytes_data = emvManager.EmvGetTlvData(0x82);
                if (bytes_data != null) {
                    String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x82[appInter]:" + istr_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x82, bytes_data, 0, field55, len, 2);
                }

                bytes_data = emvManager.EmvGetTlvData(0x9F1A);
                if (bytes_data != null) {
                    String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F1A[terCounCode]:" + istr_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F1A, bytes_data, 0, field55, len, 2);
                }

                // A missing other-amount (9F03) is sent as six zero bytes, so every field built
                // here has a 9F03 entry.
                bytes_data = emvManager.EmvGetTlvData(0x9F03);
                if (bytes_data == null) {
                    bytes_data = new byte[6];
                }
                {
                    String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F03[amountOther]:" + istr_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F03, bytes_data, 0, field55, len, 6);
                }
                // Terminal capabilities (9F33) are read without a null check. A missing tag throws
                // in the hex conversion and aborts the build.
                bytes_data = emvManager.EmvGetTlvData(0x9F33);
                {
                    String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                    Logger.logInfo(PbocProcessor.class, "0x9F33[terCapab]:" + istr_bytes_data);
                    len = DataUtil.encodeTlv((short) 0x9F33, bytes_data, 0, field55, len, 3);
                }

                // Electronic-cash transactions append 9F1E, 84, 9F09, 9F41, 9F34, 9F35, 9F74 and
                // 9F63 when present, and always append 8A.
                if (app.aidStore.isbEcBusiness()) {
                    bytes_data = emvManager.EmvGetTlvData(0x9F1E);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F1E[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F1E, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x84);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x84[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x84, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F09);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F09[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F09, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F41);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F41[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F41, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F34);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F34[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F34, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F35);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F35[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F35, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F74);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F74[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F74, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F63);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F63[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F63, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x8A);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x8A[authResCode]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x8A, bytes_data, 0, field55, len, 2);
                    } else {
                        // With no 8A from the kernel, the two ASCII bytes Y1 are written as the 8A
                        // value.
                        len = DataUtil.encodeTlv((short) 0x8A, "Y1".getBytes(), 0, field55, len, 2);
                    }
                } else {

                    // Other transactions always carry 9F34, as three zero bytes when it is absent.
                    // They then append 9F35, 9F1E, 84, 9F09, 9F41, 91, 71, 72, DF31 and 9F63 when
                    // present.
                    bytes_data = emvManager.EmvGetTlvData(0x9F34);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F34[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F34, bytes_data, 0, field55, len, bytes_data.length);
                    } else {
                        len = DataUtil.encodeTlv((short) 0x9F34, new byte[3], 0, field55, len, 3);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F35);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F35[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F35, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F1E);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F1E[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F1E, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x84);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x84[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x84, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F09);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F09[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F09, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F41);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F41[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F41, bytes_data, 0, field55, len, bytes_data.length);
                    }
                    bytes_data = emvManager.EmvGetTlvData(0x91);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x91[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x91, bytes_data, 0, field55, len, bytes_data.length);
                    }
                    bytes_data = emvManager.EmvGetTlvData(0x71);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x71[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x71, bytes_data, 0, field55, len, bytes_data.length);
                    }
                    bytes_data = emvManager.EmvGetTlvData(0x72);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x72[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x72, bytes_data, 0, field55, len, bytes_data.length);
                    }
                    bytes_data = emvManager.EmvGetTlvData(0xDF31);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0xDF31[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0xDF31, bytes_data, 0, field55, len, bytes_data.length);
                    }

                    bytes_data = emvManager.EmvGetTlvData(0x9F63);
                    if (bytes_data != null) {
                        String istr_bytes_data = HexUtil.toHexString(bytes_data, 0, bytes_data.length);
                        Logger.logInfo(PbocProcessor.class, "0x9F63[DataOut]:" + istr_bytes_data);
                        len = DataUtil.encodeTlv((short) 0x9F63, bytes_data, 0, field55, len, bytes_data.length);
                    }
                }
                break;
            default:
                return -1;// 不是金融交易
        }
        // Only the used bytes are kept. If the tags fill 120 bytes, the stored value is 120 bytes
        // long and aidParams[55].length is 120.
        byte[] f55_result = new byte[len];
        System.arraycopy(field55, 0, f55_result, 0, len);
        Logger.logInfo(PbocProcessor.class, "Field55: " + BcdUtil.bytesToHex(f55_result, len));
        parseField55(f55_result);
        // The present flag, value and length are set together. The online-request step reads value
        // and length back as soon as this returns.
        app.aidParams[55].present = true;
        app.aidParams[55].value = f55_result;
        app.aidParams[55].length = len;
        return ret;
    }

    public void setAppIndex(int index) {
        // A negative index is stored as 0, so setAppIndex(-1) selects the first application.
        if (index >= 0) this.appIndex = index;
        else this.appIndex = 0;
    }

    public void setIntent(Intent intent) {
        // Must be called with the host reply before message 9000 or processOnlineResult runs,
        // because both read this field.
        this.intent = intent;
    }


    /**
     * Builds the short TLV block kept with approvals. TVR (5 bytes) comes first, read with no null
     * check, so tag 95 must exist. It is followed by 9F1E and 9F10 when present, and the result is
     * trimmed to the bytes used.
     */
    public byte[] buildReverseField55() {
        Logger.logInfo(PbocProcessor.class, "setReverseF55 ....");
        byte[] field55 = new byte[256];
        byte[] bytes_data;
        int len = 0;
        bytes_data = emvManager.EmvGetTlvData(0x95);
        len = DataUtil.encodeTlv((short) 0x95, bytes_data, 0, field55, len, 5);

        bytes_data = emvManager.EmvGetTlvData(0x9F1E);
        if (bytes_data != null) {
            len = DataUtil.encodeTlv((short) 0x9F1E, bytes_data, 0, field55, len, bytes_data.length);
        }

        bytes_data = emvManager.EmvGetTlvData(0x9F10);
        if (bytes_data != null) {
            len = DataUtil.encodeTlv((short) 0x9F10, bytes_data, 0, field55, len, bytes_data.length);
        }

        byte[] revers55 = new byte[len];
        System.arraycopy(field55, 0, revers55, 0, len);
        String f = BcdUtil.bytesToHex(revers55, len);
        Logger.logInfo(PbocProcessor.class, "revers55 = " + f);

        return revers55;
    }


    /**
     * Maps a kernel result to localized text. Both 0 and 5 give the approval text, which message
     * 9999 and sendTransResult compare against. Codes without a case, including -31 and -99, get
     * the generic termination text.
     */
    public String getErrorMessage(int ret) {
        Logger.logInfo(PbocProcessor.class, "in ProcErr,ret=" + ret);
        switch (ret) {
            case 0:
            case 5:
                return I18n.getInstance().localize("批准", "approval");
            case -70022:
                return I18n.getInstance().localize("余额不足，交易失败", "The balance was insufficient and the transaction failed");
            case -70004:
                return I18n.getInstance().localize("该卡被列入黑名单", "The card was blacklisted");
            case -29:
            case -9:
            case -4:
                Logger.logInfo(PbocProcessor.class, " %%%% 发生错误，交易终止");
                return I18n.getInstance().localize("发生错误,交易终止", "An error occurred and the transaction terminated");
            case -20:
                return I18n.getInstance().localize("记录文件不存在", "The record file does not exist");
            case -19:
                return I18n.getInstance().localize("无交易日志", "No transaction log");
            case -11:
                return I18n.getInstance().localize("交易拒绝", "Trading is not acceptable");
            case -10:
                return I18n.getInstance().localize("交易不被接受", "Trading is not acceptable");
            case -8:
                return I18n.getInstance().localize("超时,交易终止", "Timeout, trade terminates");
            case -7:
                return I18n.getInstance().localize("交易被取消,交易终止", "The transaction was cancelled and the transaction terminated");
            case -6:
                return I18n.getInstance().localize("没有找到应用,请使用磁条卡进行操作", "No application is found, please use the magnetic stripe card for operation");
            case -5:
                return I18n.getInstance().localize("应用被锁定", "Application locked");
            case -3:
                return I18n.getInstance().localize("IC 卡已被锁,交易终止", "The IC card has been locked and the transaction terminated");
            case -2:
                return I18n.getInstance().localize("IC 卡命令错误,交易终止", "IC card command error, transaction terminated");
            case -1:
                return I18n.getInstance().localize("读卡错误,请使用磁条卡进行操作", "Read card error, please use the magnetic stripe card to operate");
            default:
                return I18n.getInstance().localize("交易终止", "Trading terminates");
        }
    }

    /**
     * Prepares the kernel for a new transaction. It sets transaction channel 1, fills terminal
     * info and terminal parameters, passes the amount to EmvPreProc and builds the candidate
     * application list. It ends by posting 102 on success, 9998 for fallback errors or 9999 for
     * other errors.
     */
    public void initTransaction() {
        emvManager.EmvSetTransChannel(1);
        // termInfo is fetched only on the first call. Every later transaction edits that same
        // object, so each flag set below must be set every time.
        if (termInfo == null) {
            termInfo = emvManager.EmvGetTermInfo();
        }
        // Forced-online follows EC support: EC enabled means not forced, and EC disabled means
        // forced. bForcedOnline then mirrors the flag as 1 or 0.
        if (app.aidStore.isEcEnabled()) {

            Logger.logInfo(PbocProcessor.class, "设置不强制联机");
            app.aidStore.setForceOnline(false);
        } else {
            Logger.logInfo(PbocProcessor.class, "设置强制联机");
            app.aidStore.setForceOnline(true);
        }

        if (app.aidStore.isForceOnline()) {
            termInfo.bForcedOnline = 1;//设置强行联机
        } else {
            termInfo.bForcedOnline = 0;
        }
        termInfo.bTermEcSpt = 1;
        termInfo.bSurportPSESel = 1;
        termInfo.bBypassPIN = 1;

        // The transaction type code starts at 2. The busy or pending setting changes it to 0x93 or
        // 0x94, and the switch below overrides both for types 261, 283, 287/290, 288 and 289. For
        // example, a type 288 transaction with pending set ends with 0x93.
        termInfo.bTransType = 2;

        if (TerminalSettings.getInstance().busy) {
            termInfo.bTransType = (byte) 0x93;
        } else if (TerminalSettings.getInstance().pending) {
            termInfo.bTransType = (byte) 0x94;
        }

        termInfo.bHolderConfirm = 1;
        switch (app.aidStore.getTransType()) {
            case 261:
                termInfo.bTransType = (byte) 0x92;
                break;
            case 283:
                termInfo.bTransType = 16;
                break;
            case 287:
            case 290:
                termInfo.bTransType = (byte) 0x91;
                break;
            case 288:
                termInfo.bTransType = (byte) 0x93;
                break;
            case 289:
                termInfo.bTransType = (byte) 0x94;
                break;
            default:
                break;
        }

        String str_tag = termInfo.toString();
        Logger.logInfo(PbocProcessor.class, "设置到EMV内核的termInfo1:" + str_tag);

        emvManager.EmvSetTermInfo(termInfo);
        str_tag = emvManager.EmvGetTermInfo().toString();
        Logger.logInfo(PbocProcessor.class, "终端参数1:" + str_tag);

        // set TermPara
        PosEmvParam emvParam = emvManager.EmvGetTermPara();
        // Sets bit 0x40 in the fourth byte of the additional capabilities. It also sets the second
        // terminal-capability byte to 0xE9 and then ORs in 0x20. Since 0xE9 already has bit 0x20
        // set, the byte stays 0xE9.
        emvParam.ExCapability[3] |= (byte) 0x40;
        emvParam.Capability[1] = (byte) 0xE9;
        emvParam.Capability[1] |= (byte) 0x20;
        // The merchant name is GB2312-encoded and copied over a MerchName array filled with
        // spaces, so shorter names are padded with spaces. A null name, or one longer than the
        // array, throws outside the encoding catch and ends the handler step in the 65297 notice.
        String merchName = app.capkStore.getMerchantName();
        try {
            byte[] by_merchName = merchName.getBytes("gb2312");
            byte bSpace = " ".getBytes("gb2312")[0];
            Arrays.fill(emvParam.MerchName, bSpace);
            System.arraycopy(by_merchName, 0, emvParam.MerchName, 0, by_merchName.length);
            emvManager.EmvSetTermPara(emvParam);
            String str = emvManager.EmvGetTermPara().toString();
            Logger.logInfo(PbocProcessor.class, "emv内核参数:" + str);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        boolean cashCollection = app.aidStore.isCashCollection();
        Logger.logInfo(PbocProcessor.class, " >>11mApp.mCurrTran.isCashCollection() : " + cashCollection);
        if (app.aidStore.isCashCollection()) {
            String amt = TransConst.cashAmount;
            Logger.logInfo(PbocProcessor.class, "金额的为 ："+ amt);
            app.aidStore.setAmount(TransConst.cashAmount);
        }
        String amt = app.aidStore.getAmount();
        Logger.logInfo(PbocProcessor.class, " 111 交易金额  mApp.mCurrTran.getAmt()  : " + amt);
        String amtAfterProc = DataUtil.toEmvAmount(app.aidStore.getAmount());
        Logger.logInfo(PbocProcessor.class, "amtAfterProc : " + amtAfterProc);
        // The pre-processing result is only copied to the last error code and does not stop the
        // flow.
        int iiret = emvManager.EmvPreProc(amtAfterProc);
        Logger.logInfo(PbocProcessor.class, "iiret  :" + iiret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // logMode is recomputed on every call, so a log transaction never changes how the next
        // normal transaction selects its application.
        logMode = 0;
        if (app.aidStore.getTransType() == 281) {// 读取日志
            logMode = 1;
            logIndex = 0;
        }
        int readlog = logMode;
        Logger.logInfo(PbocProcessor.class, "readlog = " + readlog);

        int num = emvManager.EmvGetAppListNum();
        Logger.logInfo(PbocProcessor.class, "EmvGetAppListNum() = " + num);

        // The list is built in the mode chosen above. Its result decides which message is posted
        // next.
        int ret = emvManager.EmvCreateAppList(logMode);
        Logger.logInfo(PbocProcessor.class, "mPosEmv.EmvCreateAppList() >>>> ret :" + ret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Errors -1, -2, -4 and -6 switch to magnetic-stripe fallback (9998) and leave the return
        // code unchanged. Other negative codes end through 9999. A non-negative result marks the
        // list ready and continues to 102.
        if (ret < 0) {
            if (ret == -1 || ret == -2 || ret == -6 || ret == -4) {
                Logger.logInfo(PbocProcessor.class, "pls use the magcard");
                app.aidStore.setFallback(true);
                app.aidStore.setIcResult(getErrorMessage(ret));
                handler.sendEmptyMessage(9998);
            } else {
                app.aidStore.setIcResult(getErrorMessage(ret));
                app.aidStore.setIcRetCode(ret);
                handler.sendEmptyMessage(9999);
                return;
            }
        } else {
            appListReady = true;
            handler.sendEmptyMessage(102);
        }
    }

    /**
     * Builds a script-template string: 71, then the script head from aidStore, then 05, then the
     * amount (9F02) as 12 hex digits or all zeros. Next comes the currency code (5F2A) with its
     * first hex digit dropped, or 000, and finally a 2. For example, currency bytes 01 56 give
     * 0156 and then 156.
     */
    public void buildTemplate71(String f55) {
        // 71+模板头+05+金额+货币代码+2
        String command71 = "71";
        command71 += app.aidStore.getScriptHead();
        command71 += "05";
        byte[] by_9f02 = emvManager.EmvGetTlvData(0x9F02);
        String istr_9f02 = "000000000000";
        if (by_9f02 != null) {
            istr_9f02 = HexUtil.toHexString(by_9f02, 0, 6);
        }
        command71 += istr_9f02;

        byte[] by_5f2a = emvManager.EmvGetTlvData(0x5F2A);
        String istr_5f2a = "000";
        if (by_5f2a != null) {
            istr_5f2a = HexUtil.toHexString(by_5f2a, 0, 2);// 0156
            istr_5f2a = istr_5f2a.substring(1);
        }
        command71 += istr_5f2a;

        command71 += "2";
    }

    /**
     * Uses the same layout start as buildTemplate71 but with 61 and 00: the script head, then the
     * 12-digit amount or zeros. The currency is read and its leading digit dropped in the same
     * way.
     */
    public void buildTemplate61(String f55) {
        String command61 = "61";
        command61 += app.aidStore.getScriptHead();
        command61 += "00";
        byte[] by_9f02 = emvManager.EmvGetTlvData(0x9F02);
        String istr_9f02 = "000000000000";
        if (by_9f02 != null) {
            istr_9f02 = HexUtil.toHexString(by_9f02, 0, 6);
        }
        command61 += istr_9f02;

        byte[] by_5f2a = emvManager.EmvGetTlvData(0x5F2A);
        if (by_5f2a != null) {
            HexUtil.toHexString(by_5f2a, 0, 2).substring(1);// 0156
        }
    }

    /**
     * Finishes online processing and reports through sendTransResult instead of the handler. The
     * reply is read from this.intent set by setIntent, while the argument is only passed on to
     * sendTransResult. Accepted codes are sent to the kernel as 00, except 01, which is sent as it
     * is. A rejected code is sent unchanged with onlineResult 3.
     */
    public void processOnlineResult(Intent intent) {
        String rspCode;
        OnlineResponse response = new OnlineResponse(this.intent);
        String mRetCode = app.aidStore.getF39RetCode();
        Logger.logInfo(PbocProcessor.class, "mApp.mCurrTran.getF39RetCode(): " + mRetCode);
        rspCode = response.getRspCode();

        Logger.logInfo(PbocProcessor.class, "RspCode = " + rspCode);
        if ("01".equals(rspCode)) {
            byte[] cardNoBytes = emvManager.EmvGetTlvData(0x5A);
            String cardNo = new String(cardNoBytes, 0, cardNoBytes.length);

            onlineResult = 0;

        } else if ("00".equals(rspCode) || "10".equals(rspCode) || "11".equals(rspCode)) {
            onlineResult = 0;
            rspCode = "00";
        } else if ("A2".equals(rspCode) || "A4".equals(rspCode) || "A5".equals(rspCode) || "A6".equals(rspCode)) {
            onlineResult = 0;
            rspCode = "00";
        } else {
            onlineResult = 3;
        }
        byte[] authCode = response.getArpc() != null ? HexUtil.hexStringToBytes(response.getArpc(), response.getArpc().length()) : null;
        byte[] script = response.getScript() != null ? HexUtil.hexStringToBytes(response.getScript(), response.getScript().length()) : null;
        // A transfer whose reply has no script is declined at once with return code -1, before the
        // kernel sees the reply.
        if (script == null && app.aidStore.isbTransfer()) {
            app.aidStore.setIcResult(I18n.getInstance().localize("交易拒绝", "Transaction declined to"));
            app.aidStore.setIcRetCode(-1);
            sendTransResult(intent);
            return;
        }

        int authCodelen = 0;
        if (authCode != null) {
            String str = HexUtil.toHexString(authCode, 0, authCode.length);
            Logger.logInfo(PbocProcessor.class, "ARPC:" + str);
            authCodelen = authCode.length;
        }

        int scriptlen = 0;

        if (script != null) {
            String str = HexUtil.toHexString(script, 0, script.length);
            Logger.logInfo(PbocProcessor.class, "Script:" + str);
            scriptlen = script.length;
        }
        byte[] prcCode = null;
        if (rspCode != null) {
            prcCode = rspCode.getBytes();
        }

        // Hands the reply to the kernel. Its result, together with the TVR read afterwards,
        // decides the outcome below.
        int ret = emvManager.EmvOnlineTrans(onlineResult, prcCode, "".getBytes(), 0, authCode, authCodelen, script, scriptlen);
        Logger.logInfo(PbocProcessor.class, " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The current result text is read now so that the transfer branch can append the recharge
        // balance before storing it again.
        String transResult = app.aidStore.getTransResult();
        byte[] tvr = emvManager.EmvGetTlvData(0x95);

        HashMap<String, String> scriptMap = new HashMap<>();
        scriptMap = FileStore.readMap("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
        String mapText = String.valueOf(scriptMap);
        Logger.logInfo(PbocProcessor.class, ">>>>>script data >>>>" + mapText);
        // 用新的 TVR 替换已存 55 域中的 95 标签
        if (scriptMap != null) {
            Logger.logInfo(PbocProcessor.class, ">>>>>script data f55>>>>");
            String str = scriptMap.get("field55");
            if (str != null) {
                int position = str.indexOf("9505");
                if (position >= 0) {
                    // Uses the same 9505 replacement as message 9000: the first 9505 and the next
                    // 10 characters are cut out, and 9505 with the first 10 TVR hex digits is
                    // appended.
                    str = str.substring(0, position) + str.substring(position + 14, str.length());
                    FileStore.writeValue(Context.MODE_PRIVATE, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat",
                            "field55", str + "9505" + HexUtil.toHexString(tvr, 0, tvr.length).substring(0, 10));
                }
            }
        }
        if (scriptMap != null) {

            scriptMap.clear();
        }
        // The reverse file's field55 gets the same TVR replacement.
        scriptMap = FileStore.readMap("/data/data/com.android.cuppos_aidl/reverse.dat");
        if (scriptMap != null) {
            String str = scriptMap.get("field55");

            if (str != null) {
                int position = str.indexOf("9505");
                if (position >= 0) {
                    str = str.substring(0, position) + str.substring(position + 14, str.length());
                    FileStore.writeValue(Context.MODE_PRIVATE, "/data/data/com.android.cuppos_aidl/reverse.dat",
                            "field55", str + "9505" + HexUtil.toHexString(tvr, 0, tvr.length).substring(0, 10));
                }
            }
        }

        // For transfers the balance after recharge is read, stored and appended to the result text
        // with DataUtil.formatAmount and a CRLF. The result text is saved back whether or not
        // anything was appended.
        if (app.aidStore.isbTransfer()) {
            int balance = emvManager.EmvReadEcBalance();
            app.aidStore.setBalance("" + balance);
            transResult += I18n.getInstance().localize("充值后卡片余额:" + DataUtil.formatAmount(app.aidStore.getBalance()) + "\r\n",
                    "Recharge the card balance:" + DataUtil.formatAmount(app.aidStore.getBalance()) + "\r\n");
        }
        app.aidStore.setTransResult(transResult);

        byte[] scriptresult = emvManager.EmvGetScriptResult();
        if (scriptresult != null) {
            String iResultStr = HexUtil.toHexString(scriptresult, 0, scriptresult.length);
            Logger.logInfo(PbocProcessor.class, "scriptresult: " + iResultStr);
        } else {
            Logger.logInfo(PbocProcessor.class, "criptresult  is null... ");
        }

        // The script result is encoded as a DF31 TLV and only outLen bytes of it are saved. It
        // goes under the key scriptresult, and also into the reversal store for revokes.
        byte[] _9f5b = new byte[256];
        int outLen = 0;
        if (scriptresult != null) {
            outLen = DataUtil.encodeTlv((short) 0xDF31, scriptresult, 0, _9f5b, outLen, scriptresult.length);
        }


        if (scriptresult != null) {
            FileStore.save("scriptresult", HexUtil.toHexString(_9f5b, 0, outLen));
            if (app.aidStore.isRevoke()) {
                FileStore.saveReversal("scriptresult", HexUtil.toHexString(_9f5b, 0, outLen));
            }
        }

        // For transfers, bit 0x20 or 0x10 in the fifth TVR byte fails the transaction, in the same
        // way as message 9000. Type 290 records reason 106, and revokes save the ATC for reversal.
        if (app.aidStore.isbTransfer()) {
            tvr = emvManager.EmvGetTlvData(0x95);
            if (tvr != null) {
                if ((tvr[4] & (int) 32) == 32 || (tvr[4] & (int) 16) == 16) {
                    String voucher = new String(app.capkParams[11].value);
                    Logger.logInfo(PbocProcessor.class, "Voucher: " + voucher);
                    if (app.aidStore.getTransType() == 290) {
                        app.pinpadStore.setReason("106");
                    }

                    byte[] tag = emvManager.EmvGetTlvData(0x9F36);
                    if (app.aidStore.isRevoke()) {
                        FileStore.saveReversal("atc", "9F3602" + HexUtil.toHexString(tag, 0, tag.length));
                    }
                    app.aidStore.setIcResult(I18n.getInstance().localize("交易失败", "Transaction failure"));
                    app.aidStore.setIcRetCode(-1);
                    sendTransResult(intent);
                    return;
                }
            }
        }
        Logger.logInfo(PbocProcessor.class, "  ret :" + ret);
        // On success, bit 0x40 of the fifth TVR byte chooses the template: set builds the 71 form
        // and clear builds the 61 form. capkParams[11] is decoded as text when it is non-null.
        if (ret == 0) {
            byte[] tag;
            String voucher = null;
            if (app.capkParams[11].value != null) {
                voucher = new String(app.capkParams[11].value);
            }

            tag = emvManager.EmvGetTlvData(0x9F26);
            if (tag != null) {
                new StringBuilder("").append("9F2608").append(HexUtil.toHexString(tag, 0, tag.length));  // app_cryptogram
            }

            tag = emvManager.EmvGetTlvData(0x9F27);
            HexUtil.toHexString(tag, 0, tag.length);

            tag = emvManager.EmvGetTlvData(0x95);
            if (tag != null) {
                byte TVR = tag[4];// 第5个字节
                if ((TVR & 0x1 << 6) == 0x1 << 6) {
                    buildTemplate71(voucher);
                    if (authCode != null) {
                        new StringBuilder("").append("9F2608").append(HexUtil.toHexString(authCode, 0, 8));
                    }
                } else {
                    buildTemplate61(voucher);
                }
            }
        } else if (ret == -11) {// 脱机拒绝
            // The kernel declined. app.aidParams[11] is decoded as text first, so a null value
            // there throws. When the host had accepted, revokes save the ATC for reversal and
            // non-EC revokes set reason 106. A missing ARPC, or bit 0x40 in the fifth TVR byte,
            // then fails with the "contact the issuing bank" text.
            String voucher = new String(app.aidParams[11].value);
            if (onlineResult == 0) {
                byte[] tag;

                if (app.aidStore.isRevoke()) {
                    tag = emvManager.EmvGetTlvData(0x9F36);
                    if (tag != null) {
                        FileStore.saveReversal("atc", "9F3602" + HexUtil.toHexString(tag, 0, tag.length));
                    }
                }

                int type = app.aidStore.getTransType();
                Logger.logInfo(PbocProcessor.class, "mApp.mCurrTran.getType():" + type);
                boolean isRevoke = app.aidStore.isRevoke();
                Logger.logInfo(PbocProcessor.class, "mApp.mCurrTran.isRevoke():" + isRevoke);
                boolean isbEcBusiness = app.aidStore.isbEcBusiness();
                Logger.logInfo(PbocProcessor.class, "mApp.mCurrTran.isbEcBusiness():" + isbEcBusiness);
                boolean isbTransfer = app.aidStore.isbTransfer();
                Logger.logInfo(PbocProcessor.class, "mApp.mCurrTran.isbTransfer():" + isbTransfer);
                if (app.aidStore.isRevoke() && !app.aidStore.isbEcBusiness()) {
                    app.pinpadStore.setReason("106");
                }

                if (authCode == null) {
                    app.aidStore.setIcResult(I18n.getInstance().localize("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                    app.aidStore.setIcRetCode(-1);
                    sendTransResult(intent);
                    return;
                } else {
                    tag = emvManager.EmvGetTlvData(0x95);
                    if (tag != null) {
                        byte TVR = tag[4];// 第5个字节
                        if ((TVR & 0x1 << 6) == 0x1 << 6) {
                            app.aidStore.setIcResult(I18n.getInstance().localize("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                            app.aidStore.setIcRetCode(-1);
                            sendTransResult(intent);
                            return;
                        }
                    }
                }
            }

        }
        // Every remaining case gets the text for ret. A host rejection stores -99 instead of ret,
        // matching message 9000.
        app.aidStore.setIcResult(getErrorMessage(ret));
        if (onlineResult == 3) {
            app.aidStore.setIcRetCode(-99);
        } else {
            app.aidStore.setIcRetCode(ret);
        }
        sendTransResult(intent);
    }

    /**
     * Either selects the only application directly or publishes all names through callback 3. Any
     * exception is reported as callback 0 with code 65297.
     */
    public void loadAppList() {
        try {
            int appnum = emvManager.EmvGetAppListNum();
            Logger.logInfo(PbocProcessor.class, "appnum = " + appnum);
            byte buff[] = new byte[100];
            // An empty candidate list stores the "list does not exist" text and reports code 771
            // through callback 0.
            if (appnum == 0) {
                Logger.logInfo(PbocProcessor.class, "no app in Applist");
                app.aidStore.setIcResult(I18n.getInstance().localize("应用列表不存在", "The application list does not exist"));
                Intent info = new Intent();
                info.putExtra("state", "PBOC");
                info.putExtra("code", 771);
                CallbackRegistry.getInstance().notifyResult(0, info, null);

                return;
            } else if (appnum == 1 && appListReady == true) {
                int ret;
                if (logMode == 0) {
                    ret = emvManager.EmvSelectApp(0, 0); // 0正常流程  1读日志流程
                } else {
                    ret = emvManager.EmvSelectAppForLog(0, 1, 0); // 0正常流程  1读日志流程
                }

                try {
                    ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ret == -4) {
                    Intent info = new Intent();
                    info.putExtra("state", "PBOC");
                    info.putExtra("code", 771);
                    CallbackRegistry.getInstance().notifyResult(0, info, null);
                    return;
                } else if (ret != 0) {
                    Intent info = new Intent();
                    info.putExtra("state", "PBOC");
                    info.putExtra("code", 771);
                    CallbackRegistry.getInstance().notifyResult(0, info, null);
                    return;
                }
                handler.sendEmptyMessage(100);
                return;

            }

            // The ready list is only scanned for writing log lines. It does not affect the names
            // built below.
            PosEmvAppList[] emvList = emvManager.EmvGetReadyAppList();

            if (emvList != null) {
                Logger.logInfo(PbocProcessor.class, "EMV_APPLIST-------1");
                for (int i = 0; i < emvList.length; i++) {
                    String str = HexUtil.toHexString(emvList[i].AID, 0, 5);
                    if ("A000000333".equals(str)) {
                        Logger.logInfo(PbocProcessor.class, "EMV_APPLIST(i = " + i + ")");
                    }
                }
            }
            // All 32 slots are cleared first, so no name left from an earlier card stays in the
            // list.
            for (int i = 0; i < 32; i++) {
                appNames[i] = null;
            }
            // A null name is replaced by the localized default text with the index appended. For
            // index 1 the English form is "Default Settings: application1". An application count
            // above 32 throws here.
            for (int i = 0; i < appnum; i++) {
                Arrays.fill(buff, (byte) 0);

                String name = emvManager.EmvGetAppName(i);
                Logger.logInfo(PbocProcessor.class, "EmvGetAppName(i = " + i + ") name:" + name);
                if (name == null) {
                    appNames[i] = I18n.getInstance().localize("默认设置:应用", "Default Settings: application") + Integer.toString(i);
                } else {
                    appNames[i] = name;
                }
            }

            // Callback 3 receives the names in index order. Posting 2 after setAppIndex continues
            // with the chosen entry.
            List<String> applist = getAppNames();
            CallbackRegistry.getInstance().notifyResult(3, applist, null);
        } catch (Exception e) {
            // Exceptions from any kernel call in the list step end here and are reported as code
            // 65297 through callback 0.
            String error = e.getMessage();
            Logger.logInfo(PbocProcessor.class, "PBOC流程出错" + error);
            Intent info = new Intent();
            info.putExtra("state", "PBOC");
            info.putExtra("code", 65297);

            CallbackRegistry.getInstance().notifyResult(0, info, null);

        }
    }

    /**
     * Counts the leading non-null entries and returns them in order. For entries A, B, null, C the
     * result is [A, B]: the count stops at the first null, so C is left out.
     */
    public List<String> getAppNames() {
        Logger.logInfo(PbocProcessor.class, "准备传递Applist---21");
        List<String> appist = new ArrayList<String>();
        int j = 0;
        int i = 0;
        while (i < appNames.length) {
            if (appNames[i] != null) {
                i++;
            } else {
                break;
            }
        }
        Logger.logInfo(PbocProcessor.class, "准备传递Applist---22  i = " + i);
        while (j < i) {
            String strapp = appNames[j];
            Logger.logInfo(PbocProcessor.class, "provinces[i] = " + strapp);
            appist.add(appNames[j]);
            j++;
        }
        Logger.logInfo(PbocProcessor.class, "准备传递Applist---23");
        return appist;
    }

    /**
     * Other code resumes the flow after a callback by posting a step code here. For example,
     * posting 5 continues from the card-data callback, and posting 2 selects the application set
     * through setAppIndex.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Walks a TLV block and writes each tag, length and value to the log. It changes nothing and
     * always returns 0. decodeTlv yields [tag, value offset, value length]; a result of [0x95, 2,
     * 5] logs five bytes from offset 2 and moves the index to 7. A null or wrongly sized result,
     * or a value that would run past the end, stops the walk.
     */
    public int parseField55(byte[] iccdata) {
        Logger.logInfo(PbocProcessor.class, "parseF55 ..");
        int len = iccdata.length;
        Logger.logInfo(PbocProcessor.class, "F55 len = " + len);
        int index = 0;
        while (index < iccdata.length) {

            // 解析结果: [标签, 值偏移, 值长度]
            short[] iTagParses = DataUtil.decodeTlv(iccdata, index);

            if (iTagParses != null && iTagParses.length == 3 && iccdata.length >= iTagParses[1] + iTagParses[2]) {
                byte[] content = new byte[iTagParses[2]];
                System.arraycopy(iccdata, iTagParses[1], content, 0, iTagParses[2]);
                String strTag = HexUtils.toHexString(DataUtil.shortToBytes(iTagParses[0]), false);
                short iLen = iTagParses[2];
                String strValue = HexUtils.toHexString(content);
                Logger.logInfo(PbocProcessor.class, "TLVParse [" + strTag + "][" + (int) iLen + "][" + strValue + "]");
                // 取偏移量
                index = iTagParses[1] + iTagParses[2];
            } else {
                break;
            }

        }
        return 0;
    }

    /**
     * Maps bits 0x30 of an IAD byte to a CID value: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80 and 3
     * gives 0x20. For example, 0x5A & 0x30 is 0x10, which shifts to 1 and returns 0x40. The masked
     * and shifted value is always between 0 and 3.
     */
    public byte toCid(byte b) {

        b = (byte) ((b & (0x30)) >> 4);

        switch (b) {
            case 0:
                return 0;
            case 1:
                return (0x40);
            case 2:
                return (byte) (0x80);
            case 3:
                return (0x20);
            default:
                break;
        }
        return 0;
    }
}
