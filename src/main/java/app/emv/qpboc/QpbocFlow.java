/*
 * Runs a contactless qPBOC card transaction on the POS EMV core and reports each outcome through
 * CallbackRegistry. The entry points doQpbocFlow and doQpbocFlowSync first call preProcess to
 * configure the kernel and doQpbocTrans to build the application list and select an application.
 * After that they either finish the offline path inline or hand a step code to stateHandler.
 * stateHandler runs on the main looper, and its branches chain to one another by sending further
 * message codes. State is shared through static fields (appContext and its aidStore, emvCore,
 * queryMode, gpoSelect, trackRecord, onlineResultBuilder) and through appContext.aidParams[55],
 * which buildField55 fills and later steps read as hex. getInstance (or setAppContext) must run
 * before any flow so that appContext is set, and getInstance also creates and initializes emvCore.
 */
package app.emv.qpboc;

import app.pinpad.ServiceManager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.emv.BcdUtil;
import app.emv.CardDataUtil;
import app.emv.DataUtil;
import app.emv.HexUtil;
import app.emv.HexUtils;
import app.emv.PedKeyWriter;
import app.emv.TerminalSettings;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trans.ApprovalBuilder;
import trans.BalanceBuilder;
import trans.EmvResultBuilder;
import trans.IccDataBuilder;
import trans.LogBuilder;
import trans.OnlineResponse;
import trans.PrepareDataBuilder;
import trans.TransConst;
import app.i18n.I18n;
import app.log.Logger;

public class QpbocFlow {
    /**
     * Static, so every instance shares it. getInstance fills it only when it is null, and
     * setAppContext replaces it. Every branch and method reads aidStore, pinpadStore, capkStore
     * and aidParams through it, so a flow that runs before it is set fails on the first access.
     */
    private static TerminalSettings appContext = null;
    /**
     * Holds 0 for ordinary and balance transactions and 1 for transaction-detail reads (type 281).
     * Both flows reset it to 0 on entry. doQpbocTrans passes it to EmvCreateAppList, and when it
     * is 1, doQpbocTrans selects with EmvSelectAppForLog instead of the two other selection calls.
     */
    private static int queryMode = 0;
    /**
     * Set to false for balance and detail queries (types 280 and 281) and to true otherwise. It
     * matters only when queryMode is 0: false selects with PiccSelectAppNoGPO and true selects
     * with EmvSelectApp.
     */
    private static boolean gpoSelect = true;
    /**
     * Reset to 0 when a detail query starts. In the shown code it is otherwise only read, for
     * logging, by message 22.
     */
    private int logIndex = 0;
    /**
     * Set to true when the transaction moves toward online: message 0 on result -5, message 12 on
     * the online switch and message 9 in its result-2 branch. This class only ever assigns true.
     * Message 7 reads it to choose between preparing online data (message 21) and reporting the
     * CVM outcome.
     */
    public boolean transStarted = false;
    /**
     * Replaced with a fresh IccDataBuilder at the start of every doQpbocFlowSync call. That method
     * then fills it with PAN, masked PAN, track 2, card sequence number and expiry as each tag is
     * found, and leaves a field unset when its tag is missing.
     */
    public static IccDataBuilder trackRecord;
    /**
     * Built only by message 9's result-2 (ARQC) branch from the card tags and field 55. It is
     * static, so the PAN, masked PAN and expiry set on it stay reachable after the callback has
     * been sent.
     */
    public static EmvResultBuilder onlineResultBuilder;
    private static QpbocFlow instance = null;
    /**
     * Shared kernel handle. getInstance creates it and calls EmvEnvInit once; the flows do the
     * same if it is still null. The EmvDevRelease calls in several branches release the device but
     * leave this reference in place, so the next flow reuses the same handle.
     */
    public static PosEmvCoreManager emvCore = null;
    private static String logTag = "AIDLQPBOC";
    /**
     * Bound to the main looper. It posts ledOffTask 750 ms after a successful balance read
     * (message 20) or an offline approval in doQpbocFlow, so the LED goes out after a short delay
     * and not at once.
     */
    Handler delayHandler = new Handler(TerminalSettings.getInstance().context.getMainLooper());
    /**
     * Fetched lazily from PbocProcessor.getInstance by messages 10, 14 and 15. Each of those
     * branches hands it emvCore and then continues the transaction by sending a code to
     * PbocProcessor's own handler.
     */
    private PbocProcessor transSession = null;
    /**
     * State machine bound to the main looper. msg.what selects a branch, and a branch moves on by
     * sending another code, often with a 10 ms delay, so all steps run one after another on the
     * main thread. Codes that match no branch are ignored. Any exception thrown inside a branch is
     * caught at the bottom and reported as state "PBOC" with code 65297.
     */
    private Handler stateHandler = new Handler(TerminalSettings.getInstance().context.getMainLooper()) {
        @Override
        @SuppressLint({"HandlerLeak"})
        public void handleMessage(Message msg) {
            // Accessory manager for the LED and the buzzer. Several branches below use it for
            // beeps and LED changes.
            PosAccessoryManager posAccessoryManager = PosAccessoryManager.getDefault();
            try {
                int i = msg.what;
                // Message 0 routes on the result code left in aidStore, which uses doQpbocTrans's
                // return values. -2 goes to the contact path (14), -3 to the magnetic-stripe
                // prompt (15), -5 to the balance check below, -6 to a blacklist failure, and any
                // other nonzero code to a "select other interfaces" failure. Code 0 falls through
                // with no action.
                if (i == 0) {
                    int app_list_result = QpbocFlow.appContext.aidStore.getResultCode();
                    if (app_list_result == -2) {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(14);
                    } else if (app_list_result == -3) {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(15);
                    } else if (app_list_result == -5) {
                        // Tag 79 is the tag message 21 reads as the AID. When the first 8 bytes of
                        // that tag render as exactly this hex string, -5 is reported as a lack of
                        // balance and ends through message 1. For any other AID the flow continues
                        // to message 9.
                        if ("A000000333010106".equals(HexUtil.toHexString(QpbocFlow.emvCore.EmvGetTlvData(79), 0, 8))) {
                            QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("余额不足", "Lack of balance"));
                            QpbocFlow.appContext.aidStore.setStatus(-1);
                            QpbocFlow.this.stateHandler.sendEmptyMessage(1);
                            return;
                        }
                        // Message 9 is queued before the result code is rewritten to 2. Because
                        // the handler processes one message at a time on the same looper, message
                        // 9 runs only after this branch returns, so it sees code 2 and takes its
                        // online ARQC branch.
                        QpbocFlow.this.stateHandler.sendEmptyMessage(9);
                        QpbocFlow.appContext.aidStore.setResultCode(2);
                        QpbocFlow.this.transStarted = true;
                    } else if (app_list_result == -6) {
                        QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("该卡被列入黑名单", "The card was blacklisted"));
                        QpbocFlow.appContext.aidStore.setStatus(-1);
                        QpbocFlow.this.stateHandler.sendEmptyMessage(1);
                    } else if (app_list_result != 0) {
                        QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("请选择其他界面", "Please select other interfaces"));
                        QpbocFlow.appContext.aidStore.setStatus(-1);
                        QpbocFlow.this.stateHandler.sendEmptyMessage(1);
                    }
                } else if (i == 1) {
                    // Message 1 is the shared end step. It releases the kernel device and turns
                    // LED 240 off. Only when the status is negative does it beep twice, 200 ms
                    // apart. That sleep runs on the main thread and blocks it for that time.
                    QpbocFlow.emvCore.EmvDevRelease();
                    posAccessoryManager.setLed(240, false);
                    if (QpbocFlow.appContext.aidStore.getStatus() < 0) {
                        posAccessoryManager.setBeep(true, 1500, 500);
                        try {
                            Thread.currentThread();
                            Thread.sleep(200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        posAccessoryManager.setBeep(true, 1500, 500);
                    }
                } else if (i == 12) {
                    // Message 12 asks the kernel whether an offline qPBOC result should go online.
                    // -70010 switches to online: it sets type 258, clears the offline flag and
                    // copies card data into aidStore, with no further message. -70001 sends
                    // message 11. Any other code is a decline that records the remaining offline
                    // amount, unless that amount is -1.
                    int ret_OL = QpbocFlow.emvCore.QPbocIfOffToOnline();
                    if (ret_OL != -70010) {
                        if (ret_OL != -70001) {
                            Logger.logInfo(getClass(), "交易拒绝");
                            Logger.logInfo(getClass(), "trans denil");
                            QpbocFlow.emvCore.EmvDevRelease();
                            long amt1 = QpbocFlow.emvCore.QPbocGetAvailableOffSpdAmt();
                            if (amt1 != -1) {
                                QpbocFlow.appContext.aidStore.setBalance("" + amt1);
                            }
                            QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("交易拒绝", "Transaction declined to"));
                            QpbocFlow.appContext.aidStore.setStatus(-1);
                            QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 10);
                            return;
                        }
                        QpbocFlow.this.stateHandler.sendEmptyMessage(11);
                        return;
                    }
                    Logger.logInfo(getClass(), "脱机交易失败,转联机");
                    QpbocFlow.appContext.aidStore.setTransType(258);
                    QpbocFlow.appContext.aidStore.setOffline(false);
                    byte[] b = QpbocFlow.emvCore.EmvGetTlvData(90);
                    if (b != null) {
                        // First sets the PAN from tag 90 with its trailing F padding trimmed. When
                        // tag 87 is present, the track-2 PAN below replaces this value.
                        String trackInfo = DataUtil.trimTrailingF(HexUtil.toHexString(b, 0, b.length));
                        QpbocFlow.appContext.aidStore.setPan(trackInfo);
                    }
                    byte[] b2 = QpbocFlow.emvCore.EmvGetTlvData(87);
                    if (b2 != null) {
                        String track2 = HexUtil.toHexString(b2, 0, b2.length);
                        QpbocFlow.appContext.aidStore.setTrack2(HexUtil.toHexString(b2, 0, b2.length).getBytes());
                        // The track-2 hex from tag 87 supplies the PAN: everything before the
                        // first 'D' separator. For example, "1234567890123456D2912..." gives
                        // "1234567890123456". When tag 87 is absent the PAN is set to null, even
                        // if tag 90 supplied one above.
                        String track22 = track2.substring(0, track2.indexOf("D"));
                        QpbocFlow.appContext.aidStore.setPan(track22);
                    } else {
                        QpbocFlow.appContext.aidStore.setPan(null);
                    }
                    byte[] cardSN = QpbocFlow.emvCore.EmvGetTlvData(24372);
                    if (cardSN != null) {
                        String track3 = HexUtil.toHexString(cardSN, 0, cardSN.length);
                        Logger.logInfo(getClass(), " " + track3);
                        QpbocFlow.appContext.aidStore.setCardSeq(HexUtil.toHexString(cardSN, 0, cardSN.length));
                    } else {
                        QpbocFlow.appContext.aidStore.setCardSeq(null);
                    }
                    // The card organisation defaults to "CUP" only when nothing has set it yet.
                    // Message 21 may already have set it from the AID prefix.
                    if (QpbocFlow.appContext.aidStore.getCardOrg() == null) {
                        QpbocFlow.appContext.aidStore.setCardOrg("CUP");
                    }
                    byte[] cardbytes_5f2 = QpbocFlow.emvCore.EmvGetTlvData(24356);
                    if (cardbytes_5f2 != null) {
                        String card_5f2_data = HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length);
                        Logger.logInfo(getClass(), " " + card_5f2_data);
                        QpbocFlow.appContext.aidStore.setExpiry(HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length));
                    }
                    // Online state 0 and transStarted mark the transaction as going online. This
                    // branch sends no further message after that.
                    QpbocFlow.appContext.aidStore.setOnlineState(0);
                    QpbocFlow.this.transStarted = true;
                } else if (i == 14) {
                    // Message 14 switches the kernel to channel 1, sets the read mode to ICC and
                    // starts PbocProcessor with its message 1, so the rest of the transaction runs
                    // there.
                    if (QpbocFlow.this.transSession == null) {
                        QpbocFlow.this.transSession = PbocProcessor.getInstance();
                    }
                    QpbocFlow.emvCore.EmvSetTransChannel(1);
                    QpbocFlow.this.transSession.setEmvManager(QpbocFlow.emvCore);
                    QpbocFlow.appContext.aidStore.setReadMode(TransConst.ICC);
                    QpbocFlow.this.transSession.getHandler().sendEmptyMessage(1);
                } else if (i == 15) {
                    if (QpbocFlow.this.transSession == null) {
                        QpbocFlow.this.transSession = PbocProcessor.getInstance();
                    }
                    QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("被磁条打断，请使用磁条进行交易", "To be interrupted by a magnetic stripe, use a magnetic stripe for the transaction"));
                    QpbocFlow.this.transSession.setEmvManager(QpbocFlow.emvCore);
                    QpbocFlow.this.transSession.getHandler().sendEmptyMessage(9998);
                } else if (i == 4) {
                    Logger.logInfo(getClass(), "TODOTERMPROCES");
                    // Message 4 receives QPbocTerminalProcess's code from doQpbocFlow and first
                    // copies it into the status. -70009 continues at message 10 and -70008 at
                    // message 9. Any other code releases the device and fails with "Transaction
                    // failure" through message 1. doQpbocFlow posts step 4 only for codes other
                    // than -70008, so from there the -70008 route is not taken.
                    int app_list_result2 = QpbocFlow.appContext.aidStore.getResultCode();
                    QpbocFlow.appContext.aidStore.setStatus(app_list_result2);
                    if (app_list_result2 == -70009 || app_list_result2 == -70008) {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(-70009 == app_list_result2 ? 10 : 9);
                        return;
                    }
                    QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("交易失败", "Transaction failure"));
                    QpbocFlow.emvCore.EmvDevRelease();
                    QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 10);
                } else if (i == 5) {
                    Logger.logInfo(getClass(), "TODOFDDA");
                    // Message 5 reads aidStore's result code. Code 0 approves offline: it stores
                    // the available offline amount, sets the offline flag according to whether tag
                    // -24716 (logged as 0x9F74 elsewhere) is present, and ends through message 1.
                    // Any other code goes to message 12 for the offline-to-online decision.
                    int fdda_result = QpbocFlow.appContext.aidStore.getResultCode();
                    Logger.logInfo(getClass(), "QPbocFdda return: " + fdda_result);
                    if (fdda_result == 0) {
                        long amt = QpbocFlow.emvCore.QPbocGetAvailableOffSpdAmt();
                        QpbocFlow.appContext.aidStore.setBalance("" + amt);
                        if (QpbocFlow.emvCore.EmvGetTlvData(-24716) != null) {
                            QpbocFlow.appContext.aidStore.setOffline(true);
                        } else {
                            QpbocFlow.appContext.aidStore.setOffline(false);
                        }
                        QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("交易成功", "A successful deal"));
                        QpbocFlow.appContext.aidStore.setStatus(0);
                        QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 0);
                    } else {
                        QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(12, 0);
                    }
                } else if (i == 6) {
                    // Message 6 is an offline-success end step. It releases the device, sets a
                    // success status and stores the balance only when the kernel returns something
                    // other than -1, then ends through message 1.
                    QpbocFlow.emvCore.EmvDevRelease();
                    QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("交易成功", "A successful deal"));
                    QpbocFlow.appContext.aidStore.setStatus(0);
                    long amt2 = QpbocFlow.emvCore.QPbocGetAvailableOffSpdAmt();
                    if (amt2 != -1) {
                        QpbocFlow.appContext.aidStore.setBalance("" + amt2);
                    }
                    QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 10);
                } else if (i == 7) {
                    // Message 7 runs CVM and stores its code as the last error. If the code is not
                    // -70005 and no transaction has started, it goes to message 21 to prepare
                    // online data. Otherwise a negative code reports online PIN failure (state
                    // "PBOC", code 770), and a non-negative code sends notification 6 only while
                    // the pinpad is active. Example: -70005 with transStarted false skips 21 and,
                    // being negative, reports 770.
                    int cvmResult = QpbocFlow.emvCore.QPbocDoCvm();
                    Logger.logInfo(getClass(), "TODOCVM");
                    Logger.logInfo(getClass(), "ret = " + cvmResult);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(cvmResult);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    if (cvmResult != -70005 && !QpbocFlow.this.transStarted) {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(21);
                        return;
                    }
                    if (cvmResult < 0) {
                        Logger.logInfo(getClass(), "输入联机pin失败");
                        Intent pinIntent = new Intent();
                        pinIntent.putExtra("state", "PBOC");
                        pinIntent.putExtra("code", 770);
                        CallbackRegistry.getInstance().notifyResult(0, pinIntent, null);
                        return;
                    }
                    if (QpbocFlow.appContext.pinpadStore.isActive()) {
                        CallbackRegistry.getInstance().notifyResult(6, Boolean.TRUE, 3);
                    }
                } else if (i == 8) {
                    Logger.logInfo(getClass(), "TOSENDFINALREQ");
                    // Message 8 processes the host reply. The response code comes from
                    // requestIntent through OnlineResponse. A null response code matches none of
                    // the comparisons below, so it leads to the non-approval callback.
                    String rspCode = new OnlineResponse(QpbocFlow.this.requestIntent).getRspCode();
                    Logger.logInfo(getClass(), "PosRspCode = " + rspCode);
                    Logger.logInfo(getClass(), "联机后处理---1");
                    // "01" only reads tag 90 and keeps its code. Codes 00, 10, 11, A2, A4, A5 and
                    // A6 become "00". Every other code is left unchanged and leads to the 516
                    // callback below.
                    if ("01".equals(rspCode)) {
                        byte[] bs = QpbocFlow.emvCore.EmvGetTlvData(90);
                        new String(bs, 0, bs.length);
                    } else if ("00".equals(rspCode) || "10".equals(rspCode) || "11".equals(rspCode) || "A2".equals(rspCode)
                            || "A4".equals(rspCode) || "A5".equals(rspCode) || "A6".equals(rspCode)) {
                        rspCode = "00";
                    }
                    long amt3 = QpbocFlow.emvCore.QPbocGetAvailableOffSpdAmt();
                    if (amt3 == -1) {
                        QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("获取可用脱机消余额失败", "Obtain the available offline cancellation balance failed"));
                        QpbocFlow.appContext.aidStore.setStatus(-1);
                    } else {
                        // The kernel amount is in hundredths of a yuan, so 12345 is shown as
                        // 123.45. The message and status are set whether or not the reply is an
                        // approval.
                        double yuan = amt3 / 100.0;
                        QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("可用脱机消余额:" + yuan + "元",
                                "The unbalance can be used offline:" + yuan + "yuan"));
                        QpbocFlow.appContext.aidStore.setStatus(0);
                    }
                    // approval codes were normalized to the literal "00" above
                    if (rspCode == "00") {
                        // On approval, gathers TVR (149), TSI (155), the cryptogram (-24794,
                        // logged as 0x9F26), AID, ATC, application label, preferred name, IAD,
                        // AIP, card sequence number, unpredictable number, CVM results and
                        // terminal capabilities into an intent. A missing tag becomes a null
                        // extra. The label and preferred name are decoded as GBK text; the other
                        // values are hex.
                        byte[] bs = QpbocFlow.emvCore.EmvGetTlvData(149);
                        String tvr = bs != null ? HexUtil.toHexString(bs, 0, bs.length) : null;
                        byte[] bs1 = QpbocFlow.emvCore.EmvGetTlvData(155);
                        String tsi = bs1 != null ? HexUtil.toHexString(bs1, 0, bs1.length) : null;
                        byte[] bs2 = QpbocFlow.emvCore.EmvGetTlvData(-24794);
                        String tc = bs2 != null ? HexUtil.toHexString(bs2, 0, bs2.length) : null;
                        byte[] bs3 = QpbocFlow.emvCore.EmvGetTlvData(132);
                        String aid = bs3 != null ? HexUtil.toHexString(bs3, 0, bs3.length) : null;
                        byte[] bs4 = QpbocFlow.emvCore.EmvGetTlvData(-24778);
                        String atc = bs4 != null ? HexUtil.toHexString(bs4, 0, bs4.length) : null;
                        byte[] bs5 = QpbocFlow.emvCore.EmvGetTlvData(80);
                        String appLabel;
                        if (bs5 != null) {
                            try {
                                appLabel = new String(bs5, "GBK");
                            } catch (UnsupportedEncodingException e2) {
                                e2.printStackTrace();
                                appLabel = null;
                            }
                        } else {
                            appLabel = null;
                        }
                        byte[] bs6 = QpbocFlow.emvCore.EmvGetTlvData(-223);
                        String apn;
                        if (bs6 != null) {
                            try {
                                apn = new String(bs6, "GBK");
                            } catch (UnsupportedEncodingException e3) {
                                e3.printStackTrace();
                                apn = null;
                            }
                        } else {
                            apn = null;
                        }
                        byte[] bs7 = QpbocFlow.emvCore.EmvGetTlvData(-24816);
                        String iad = bs7 != null ? HexUtil.toHexString(bs7, 0, bs7.length) : null;
                        byte[] bs8 = QpbocFlow.emvCore.EmvGetTlvData(130);
                        String aip = bs8 != null ? HexUtil.toHexString(bs8, 0, bs8.length) : null;
                        byte[] bs9 = QpbocFlow.emvCore.EmvGetTlvData(24372);
                        String csn = bs9 != null ? HexUtil.toHexString(bs9, 0, bs9.length) : null;
                        byte[] bs10 = QpbocFlow.emvCore.EmvGetTlvData(-24777);
                        String unpreNum = bs10 != null ? HexUtil.toHexString(bs10, 0, bs10.length) : null;
                        byte[] bs11 = QpbocFlow.emvCore.EmvGetTlvData(-24780);
                        String cvmr = bs11 != null ? HexUtil.toHexString(bs11, 0, bs11.length) : null;
                        byte[] bs12 = QpbocFlow.emvCore.EmvGetTlvData(-24781);
                        String termCap = bs12 != null ? HexUtil.toHexString(bs12, 0, bs12.length) : null;
                        Intent approvalIntent = new Intent();
                        approvalIntent.putExtra("TC", tc);
                        approvalIntent.putExtra("TVR", tvr);
                        approvalIntent.putExtra("AID", aid);
                        approvalIntent.putExtra("ATC", atc);
                        approvalIntent.putExtra("TSI", tsi);
                        approvalIntent.putExtra("APP_LABEL", appLabel);
                        approvalIntent.putExtra("APN", apn);
                        approvalIntent.putExtra("IAD", iad);
                        approvalIntent.putExtra("AIP", aip);
                        approvalIntent.putExtra("CSN", csn);
                        approvalIntent.putExtra("Unpr Num", unpreNum);
                        approvalIntent.putExtra("CVMR", cvmr);
                        approvalIntent.putExtra("Term Cap", termCap);
                        ApprovalBuilder approvalBuilder = new ApprovalBuilder(approvalIntent);
                        approvalBuilder.setResult(0);
                        byte[] bs13 = QpbocFlow.emvCore.EmvGetTlvData(-24794);
                        if (bs13 != null) {
                            String outdata = String.valueOf(bs13);
                            Logger.logInfo(getClass(), "0x9F26[outdata]:" + outdata);
                            // The application cryptogram is passed as the hex of its first 8 bytes
                            // only.
                            approvalBuilder.setAc(HexUtil.toHexString(bs13, 0, 8));
                        }
                        String issuerScript = String.valueOf(QpbocFlow.appContext.aidStore.getIssuerScript());
                        Logger.logInfo(getClass(), "[getIssuerScript]:" + issuerScript);
                        // The issuer script is attached as hex only when aidStore holds one. The
                        // log line above still prints "null" when there is none.
                        if (QpbocFlow.appContext.aidStore.getIssuerScript() != null) {
                            approvalBuilder.setIssuerScript(HexUtil.toHexString(QpbocFlow.appContext.aidStore.getIssuerScript(), 0, QpbocFlow.appContext.aidStore.getIssuerScript().length));
                        }
                        Logger.logInfo(getClass(), "onTransactionResult----11");
                        Logger.logInfo(getClass(), "onTransactionResult----22");
                        // The reversal field 55 (TVR, 0x9F1E, 0x9F10) is attached as a hex string
                        // before notification (8, 513) carries the approval. The non-approval path
                        // sends (8, 516) with no payload. Both paths end through message 1.
                        byte[] reverse55 = QpbocFlow.this.buildReverseField55();
                        Logger.logInfo(getClass(), "onTransactionResult----33");
                        approvalBuilder.setReverseField55(HexUtil.toHexString(reverse55, 0, reverse55.length));
                        Logger.logInfo(getClass(), "onTransactionResult----44");
                        CallbackRegistry.getInstance().notifyResult(8, 513, approvalBuilder.build());
                    } else {
                        CallbackRegistry.getInstance().notifyResult(8, 516, null);
                    }
                    QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 10);
                } else if (i == 9) {
                    // Message 9 dispatches first on transaction type: balance (280) goes to 20 and
                    // detail (281) goes to 22. Otherwise it routes on QPbocTrans's result. 0 is a
                    // decline, 1 is the offline TC path, 2 is the online ARQC path, 80 and 81
                    // release the device and go to 14 and 15, and any other code sends 11.
                    Logger.logInfo(getClass(), "TODOQPBOCTRANS");
                    int qpboc_result = QpbocFlow.appContext.aidStore.getResultCode();
                    if (QpbocFlow.appContext.aidStore.getTransType() == 280) {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(20);
                    } else if (QpbocFlow.appContext.aidStore.getTransType() == 281) {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(22);
                    } else if (qpboc_result == 0) {
                        QpbocFlow.emvCore.EmvDevRelease();
                        Logger.logInfo(getClass(), "trans denil");
                        long amt5 = QpbocFlow.emvCore.QPbocGetAvailableOffSpdAmt();
                        if (amt5 != -1) {
                            Logger.logInfo(QpbocFlow.class, "可用脱机消余额: " + amt5);
                        }
                        QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("交易拒绝", "Transaction declined to"));
                        QpbocFlow.appContext.aidStore.setStatus(-1);
                        QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 10);
                    } else if (qpboc_result == 1) {
                        Logger.logInfo(getClass(), "AC_TC");
                        // TC path. The CVM result is not checked here. The QPbocReadRecordData
                        // code decides the next step after the device is released: 80 goes to 14,
                        // 81 to 15, 0 beeps and goes to message 5, and any other code fails
                        // through message 1.
                        QpbocFlow.emvCore.QPbocDoCvm();
                        int result = QpbocFlow.emvCore.QPbocReadRecordData();
                        QpbocFlow.emvCore.EmvDevRelease();
                        Logger.logInfo(getClass(), "QPbocReadRecordData return :" + result);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(result);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                        if (result == 80) {
                            QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(14, 10);
                        } else if (result == 81) {
                            QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(15, 10);
                        } else if (result == 0) {
                            posAccessoryManager.setBeep(true, 1500, 500);
                            Logger.logInfo(getClass(), "请移卡 TC");
                            QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(5, 10);
                        } else {
                            QpbocFlow.appContext.aidStore.setMessage(I18n.getInstance().localize("交易失败", "Transaction failure"));
                            QpbocFlow.appContext.aidStore.setStatus(-1);
                            QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(1, 10);
                        }
                    } else if (qpboc_result == 2) {
                        String tvr;
                        String tsi;
                        String tc;
                        String aid;
                        String atc;
                        String appLabel;
                        String apn;
                        String iad;
                        String aip;
                        String csn;
                        String unpreNum;
                        String cvmr;
                        String termCap;
                        Logger.logInfo(getClass(), "请移卡 ARQC");
                        // ARQC path. buildField55 runs first so that aidParams[55] holds this
                        // card's data when setIccData reads it below. Several tags here are
                        // written in their unsigned 16-bit form, for example 40742, which is
                        // -24794 + 65536.
                        QpbocFlow.this.buildField55();
                        byte[] bs0 = QpbocFlow.emvCore.EmvGetTlvData(149);
                        if (bs0 != null) {
                            tvr = HexUtil.toHexString(bs0, 0, bs0.length);
                        } else {
                            tvr = null;
                        }
                        byte[] bs4 = QpbocFlow.emvCore.EmvGetTlvData(155);
                        if (bs4 != null) {
                            tsi = HexUtil.toHexString(bs4, 0, bs4.length);
                        } else {
                            tsi = null;
                        }
                        byte[] bs5 = QpbocFlow.emvCore.EmvGetTlvData(40742);
                        if (bs5 != null) {
                            tc = HexUtil.toHexString(bs5, 0, bs5.length);
                        } else {
                            tc = null;
                        }
                        byte[] bs6 = QpbocFlow.emvCore.EmvGetTlvData(132);
                        if (bs6 != null) {
                            aid = HexUtil.toHexString(bs6, 0, bs6.length);
                        } else {
                            aid = null;
                        }
                        byte[] bs7 = QpbocFlow.emvCore.EmvGetTlvData(40758);
                        if (bs7 != null) {
                            atc = HexUtil.toHexString(bs7, 0, bs7.length);
                        } else {
                            atc = null;
                        }
                        byte[] bs8 = QpbocFlow.emvCore.EmvGetTlvData(80);
                        if (bs8 != null) {
                            try {
                                appLabel = new String(bs8, "GBK");
                            } catch (UnsupportedEncodingException e6) {
                                e6.printStackTrace();
                                appLabel = null;
                            }
                        } else {
                            appLabel = null;
                        }
                        byte[] bs9 = QpbocFlow.emvCore.EmvGetTlvData(65313);
                        if (bs9 != null) {
                            try {
                                apn = new String(bs9, "GBK");
                            } catch (UnsupportedEncodingException e7) {
                                e7.printStackTrace();
                                apn = null;
                            }
                        } else {
                            apn = null;
                        }
                        byte[] bs10 = QpbocFlow.emvCore.EmvGetTlvData(40720);
                        if (bs10 != null) {
                            iad = HexUtil.toHexString(bs10, 0, bs10.length);
                        } else {
                            iad = null;
                        }
                        byte[] bs11 = QpbocFlow.emvCore.EmvGetTlvData(130);
                        if (bs11 != null) {
                            aip = HexUtil.toHexString(bs11, 0, bs11.length);
                        } else {
                            aip = null;
                        }
                        byte[] bs12 = QpbocFlow.emvCore.EmvGetTlvData(24372);
                        if (bs12 != null) {
                            csn = HexUtil.toHexString(bs12, 0, bs12.length);
                        } else {
                            csn = null;
                        }
                        byte[] bs13 = QpbocFlow.emvCore.EmvGetTlvData(40759);
                        if (bs13 != null) {
                            unpreNum = HexUtil.toHexString(bs13, 0, bs13.length);
                        } else {
                            unpreNum = null;
                        }
                        byte[] bs14 = QpbocFlow.emvCore.EmvGetTlvData(40756);
                        if (bs14 != null) {
                            cvmr = HexUtil.toHexString(bs14, 0, bs14.length);
                        } else {
                            cvmr = null;
                        }
                        byte[] bs15 = QpbocFlow.emvCore.EmvGetTlvData(40755);
                        if (bs15 != null) {
                            termCap = HexUtil.toHexString(bs15, 0, bs15.length);
                        } else {
                            termCap = null;
                        }
                        // TVR and TSI are also kept in aidStore, replacing the zero placeholders
                        // that doQpbocTrans set at the start.
                        QpbocFlow.appContext.aidStore.setTvr(tvr);
                        QpbocFlow.appContext.aidStore.setTsi(tsi);
                        Intent onlineResultIntent = new Intent();
                        onlineResultIntent.putExtra("TC", tc);
                        onlineResultIntent.putExtra("TVR", tvr);
                        onlineResultIntent.putExtra("AID", aid);
                        onlineResultIntent.putExtra("ATC", atc);
                        onlineResultIntent.putExtra("TSI", tsi);
                        Logger.logInfo(getClass(), "APP_LABEL = " + appLabel);
                        onlineResultIntent.putExtra("APP_LABEL", appLabel);
                        onlineResultIntent.putExtra("APN", apn);
                        onlineResultIntent.putExtra("IAD", iad);
                        onlineResultIntent.putExtra("AIP", aip);
                        onlineResultIntent.putExtra("CSN", csn);
                        onlineResultIntent.putExtra("Unpr Num", unpreNum);
                        onlineResultIntent.putExtra("CVMR", cvmr);
                        onlineResultIntent.putExtra("Term Cap", termCap);
                        QpbocFlow.onlineResultBuilder = new EmvResultBuilder(onlineResultIntent);
                        // Field 55 goes into the result as hex, taken from the value and length
                        // that buildField55 just stored.
                        QpbocFlow.onlineResultBuilder.setIccData(HexUtil.toHexString(QpbocFlow.appContext.aidParams[55].value, 0, QpbocFlow.appContext.aidParams[55].length));
                        QpbocFlow.appContext.aidStore.setOffline(false);
                        QpbocFlow.appContext.aidStore.setOnlineState(0);
                        QpbocFlow.this.transStarted = true;
                        byte[] bCardName2 = QpbocFlow.emvCore.EmvGetTlvData(87);
                        // The track-2 bytes from tag 87 are expanded to hex characters, two per
                        // byte, so a 19-byte tag gives 38 characters. readUntilDelimiter takes the
                        // PAN from those characters. The same PAN goes into the builder,
                        // cryptoHelper.cardNumber and aidStore. maskCardNo builds the masked form,
                        // and extractCardField derives the expiry from the same characters.
                        byte[] cardHexResultBytes2 = bCardName2 != null ? BcdUtil.bytesToHexChars(bCardName2, 0, bCardName2.length * 2, false) : null;
                        if (cardHexResultBytes2 != null) {
                            int length2 = cardHexResultBytes2.length;
                            Logger.logInfo(getClass(), "0x57[strac2] length = " + length2);
                            QpbocFlow.onlineResultBuilder.setPan(CardDataUtil.readUntilDelimiter(cardHexResultBytes2, cardHexResultBytes2.length));
                            TerminalSettings.getInstance().cryptoHelper.cardNumber = QpbocFlow.onlineResultBuilder.getPan();
                            QpbocFlow.appContext.aidStore.setPan(CardDataUtil.readUntilDelimiter(cardHexResultBytes2, cardHexResultBytes2.length));
                            QpbocFlow.onlineResultBuilder.setMaskedPan(CardDataUtil.maskCardNo(CardDataUtil.readUntilDelimiter(cardHexResultBytes2, cardHexResultBytes2.length), true));
                            // Track 2 as a string with its trailing padding removed by
                            // stripTrailingPadding.
                            String cardHexFormat = HexUtils.stripTrailingPadding(new String(cardHexResultBytes2));
                            QpbocFlow.onlineResultBuilder.setTrack2(cardHexFormat);
                            QpbocFlow.onlineResultBuilder.setExpiry(CardDataUtil.extractCardField(cardHexResultBytes2));
                            String str5 = QpbocFlow.onlineResultBuilder.getMaskedPan();
                            Logger.logInfo(QpbocFlow.class, "pan = " + str5);
                            Logger.logInfo(QpbocFlow.class, "maskedpan = " + str5);
                            String str6 = QpbocFlow.onlineResultBuilder.getExpiry();
                            Logger.logInfo(QpbocFlow.class, "expireddate = " + str6);
                        } else {
                            // Without tag 87 only aidStore's PAN is cleared. The builder's PAN,
                            // track 2 and expiry stay unset.
                            QpbocFlow.appContext.aidStore.setPan(null);
                        }
                        byte[] bCardSN2 = QpbocFlow.emvCore.EmvGetTlvData(24372);
                        if (bCardSN2 != null) {
                            String tmpCardSN2 = HexUtil.toHexString(bCardSN2, 0, bCardSN2.length);
                            Logger.logInfo(getClass(), "0x5F34[cardseqno]:" + tmpCardSN2);
                            QpbocFlow.onlineResultBuilder.setCardSeq(HexUtil.toHexString(bCardSN2, 0, bCardSN2.length));
                        }
                        // cryptoHelper's card info, which now includes the card number set above,
                        // is pushed to ServiceManager before notification (8, 64257) delivers the
                        // online-request result.
                        ServiceManager.getInstence().setCardInfo(TerminalSettings.getInstance().cryptoHelper.getCardInfo());
                        CallbackRegistry.getInstance().notifyResult(8, 64257, QpbocFlow.onlineResultBuilder.build());
                    } else if (qpboc_result == 80) {
                        QpbocFlow.emvCore.EmvDevRelease();
                        QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(14, 10);
                    } else if (qpboc_result == 81) {
                        QpbocFlow.emvCore.EmvDevRelease();
                        QpbocFlow.this.stateHandler.sendEmptyMessageDelayed(15, 10);
                    } else {
                        QpbocFlow.this.stateHandler.sendEmptyMessage(11);
                    }
                } else if (i == 10) {
                    // Message 10 hands the kernel to PbocProcessor and continues there with its
                    // message 51.
                    if (QpbocFlow.this.transSession == null) {
                        QpbocFlow.this.transSession = PbocProcessor.getInstance();
                    }
                    QpbocFlow.this.transSession.setEmvManager(QpbocFlow.emvCore);
                    QpbocFlow.this.transSession.getHandler().sendEmptyMessage(51);
                } else if (i == 20) {
                    // Message 20 is the balance query. It reads tag 40825 (logged as 9F79) through
                    // ServiceManager's card object and parses the hex digits as a decimal number.
                    // Bytes 00 00 00 01 23 45 give "000000012345", which parses to 12345. A value
                    // above Integer.MAX_VALUE or any hex letter makes parseInt throw, and the
                    // outer catch reports that as code 65297.
                    byte[] bs3 = ServiceManager.getInstence().getCard().getEmvData(40825);
                    String amt3 = HexUtil.toSpacedHex(bs3, bs3.length);
                    Logger.logInfo(getClass(), "9F79为:" + amt3);
                    long sBalance = Integer.parseInt(HexUtil.toHexString(bs3, 0, bs3.length));
                    Logger.logInfo(getClass(), "查询余额为:" + sBalance);
                    if (sBalance < 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.putExtra("state", "PBOC");
                        errorIntent.putExtra("code", 65292);
                        CallbackRegistry.getInstance().notifyResult(0, errorIntent, null);
                        return;
                    }
                    // Turns the LED off 750 ms later and stores the balance in aidStore as a
                    // decimal string.
                    QpbocFlow.this.delayHandler.postDelayed(QpbocFlow.this.ledOffTask, 750);
                    BalanceBuilder balanceBuilder = new BalanceBuilder(new Intent());
                    QpbocFlow.appContext.aidStore.setBalance(String.valueOf(sBalance));
                    // The currency code comes from tag 40785 (logged as 9F51) as hex, or "0156"
                    // when the tag is absent. It is passed together with the balance cast to int.
                    byte[] bs4 = ServiceManager.getInstence().getCard().getEmvData(40785);
                    if (bs4 != null) {
                        String amt4 = HexUtil.toSpacedHex(bs4, bs4.length);
                        Logger.logInfo(getClass(), "9F51tagbytes:" + amt4);
                        balanceBuilder.setBalance(HexUtil.toHexString(bs4, 0, bs4.length), (int) sBalance);
                    } else {
                        Logger.logInfo(getClass(), "9F51获取为null");
                        balanceBuilder.setBalance("0156", (int) sBalance);
                    }
                    CallbackRegistry.getInstance().notifyResult(10, balanceBuilder.build(), null);
                } else if (i == 21) {
                    // Message 21 prepares the online request. It sets the card organisation from
                    // the AID's hex prefix. aid3 starts empty, so when tag 79 is missing no prefix
                    // matches and the organisation stays as it was.
                    String aid3 = "";
                    PrepareDataBuilder prepareBuilder = new PrepareDataBuilder(new Intent());
                    byte[] bsAid = QpbocFlow.emvCore.EmvGetTlvData(79);
                    if (bsAid != null) {
                        aid3 = HexUtil.toHexString(bsAid, 0, bsAid.length);
                    }
                    if (aid3.startsWith("A000000003")) {
                        QpbocFlow.appContext.aidStore.setCardOrg("VIS");
                    }
                    if (aid3.startsWith("A000000004")) {
                        QpbocFlow.appContext.aidStore.setCardOrg("MCC");
                    }
                    if (aid3.startsWith("A000000005")) {
                        QpbocFlow.appContext.aidStore.setCardOrg("MAE");
                    }
                    if (aid3.startsWith("A000000065")) {
                        QpbocFlow.appContext.aidStore.setCardOrg("JCB");
                    }
                    if (aid3.startsWith("A000000333")) {
                        QpbocFlow.appContext.aidStore.setCardOrg("CUP");
                    }
                    Logger.logInfo(getClass(), "准备联机!");
                    // Flashes the LED, then calls buildField55 so that aidParams[55] is current
                    // before setField55 and setScriptData read it.
                    posAccessoryManager.setLedFlash(32, 500, 500);
                    QpbocFlow.this.buildField55();
                    Logger.logInfo(getClass(), "准备数据1");
                    byte[] pboctag9F26 = QpbocFlow.emvCore.EmvGetTlvData(-24794);
                    if (pboctag9F26 != null) {
                        prepareBuilder.setAc(HexUtil.toHexString(pboctag9F26, 0, pboctag9F26.length));
                    }
                    Logger.logInfo(getClass(), "准备数据2");
                    byte[] cardbytesDF31 = QpbocFlow.emvCore.EmvGetTlvData(-8399);
                    if (cardbytesDF31 != null) {
                        // Only the first byte of tag -8399 (logged as 0xDF31) is used as the
                        // script flag.
                        prepareBuilder.setScriptFlag(cardbytesDF31[0]);
                    }
                    Logger.logInfo(getClass(), "准备数据3");
                    byte[] cardBytes5F34 = QpbocFlow.emvCore.EmvGetTlvData(24372);
                    if (cardBytes5F34 != null) {
                        prepareBuilder.setCardSeqNo(HexUtil.toHexString(cardBytes5F34, 0, cardBytes5F34.length));
                    }
                    Logger.logInfo(getClass(), "准备数据4");
                    // Tag 95 is passed as extra data when present. Each optional element is
                    // skipped, not set to null, when its tag is missing.
                    byte[] cardbytes95 = QpbocFlow.emvCore.EmvGetTlvData(95);
                    if (cardbytes95 != null) {
                        prepareBuilder.setExtraData(HexUtil.toHexString(cardbytes95, 0, cardbytes95.length));
                    }
                    Logger.logInfo(getClass(), "准备数据5");
                    prepareBuilder.setField55(HexUtil.toHexString(QpbocFlow.appContext.aidParams[55].value, 0, QpbocFlow.appContext.aidParams[55].length));
                    Logger.logInfo(getClass(), "准备数据6");
                    byte[] odaStatus = QpbocFlow.emvCore.EmvGetScriptResult();
                    if (odaStatus != null) {
                        // The script data is the field-55 hex followed directly by the hex of the
                        // kernel's script result. It is set only when the kernel returns a result.
                        // Notification 7 then carries the prepared data.
                        prepareBuilder.setScriptData(HexUtil.toHexString(QpbocFlow.appContext.aidParams[55].value, 0, QpbocFlow.appContext.aidParams[55].length) + HexUtil.toHexString(odaStatus, 0, odaStatus.length));
                    }
                    CallbackRegistry.getInstance().notifyResult(7, prepareBuilder.build(), null);
                } else if (i == 22) {
                    // Message 22 reads the card's transaction logs and passes them at indexes 0 to
                    // n-1, with count n, through notification 11. An empty list gives count 0.
                    LogBuilder logbuilder = new LogBuilder(new Intent());
                    Logger.logInfo(getClass(), "开始读取交易明细数据");
                    int index = QpbocFlow.this.logIndex;
                    Logger.logInfo(getClass(), "iLogIndex :" + index);
                    List<String> logResult = QpbocFlow.this.readLogRecords();
                    for (int ii = 0; ii < logResult.size(); ii++) {
                        logbuilder.setLog(ii, logResult.get(ii));
                    }
                    logbuilder.setCount(logResult.size());
                    CallbackRegistry.getInstance().notifyResult(11, logbuilder.build(), null);
                }
            } catch (Exception e8) {
                // Catches any exception thrown by any branch above, including one from parseInt or
                // from a missing tag, and reports it as state "PBOC" with code 65297 instead of
                // letting it reach the looper.
                Intent intent2 = new Intent();
                intent2.putExtra("state", "PBOC");
                intent2.putExtra("code", 65297);
                CallbackRegistry.getInstance().notifyResult(0, intent2, null);
            }
        }
    };
    private Intent requestIntent = null;
    /**
     * Turns LED 112 off. delayHandler posts it 750 ms after a balance success or an offline
     * approval.
     */
    Runnable ledOffTask = new Runnable() {
        @Override
        public void run() {
            PosAccessoryManager.getDefault().setLed(112, false);
        }
    };

    /**
     * Fills appContext, the singleton and emvCore, each only when it is null. A context already
     * set by setAppContext is therefore kept, and EmvEnvInit runs once for each newly created
     * kernel handle. Creating the instance requires TerminalSettings.getInstance().context to be
     * set, because both handler fields take its main looper.
     */
    public static QpbocFlow getInstance() {
        if (appContext == null) {
            appContext = TerminalSettings.getInstance();
        }
        if (instance == null) {
            Logger.logInfo(QpbocFlow.class, "实例化QPbocActivity");
            instance = new QpbocFlow();
        }
        if (emvCore == null) {
            Logger.logInfo(QpbocFlow.class, "初始化emv内核");
            emvCore = PosEmvCoreManager.getDefault();
            emvCore.EmvEnvInit();
        }
        return instance;
    }

    /**
     * Reads card log records starting at record 1 and going up to record 99. It stops at the first
     * null or exception, so one unreadable record ends the list. Records keep their read order,
     * and the list may be empty.
     */
    private List<String> readLogRecords() {
        Logger.logInfo(QpbocFlow.class, "getLastTenDetailInquiryInfo() >>>>>");
        List<String> logItems = new ArrayList<>();
        String strLog = null;
        for (int i = 1; i < 100; i++) {
            Logger.logInfo(QpbocFlow.class, "读取第" + i + "条记录");
            try {
                strLog = emvCore.EmvReadCardLog(i);
            } catch (Exception e) {
                Logger.logInfo(QpbocFlow.class, "读取日志出现异常" + " = " + e.getMessage());
                strLog = null;
            }
            Logger.logInfo(QpbocFlow.class, "detailLog = " + strLog);
            if (strLog == null) {
                Logger.logInfo(QpbocFlow.class, "log is null ....");
                break;
            }
            logItems.add(strLog);
        }
        Logger.logInfo(QpbocFlow.class, "end getLastTenDetailInquiryInfo()");
        return logItems;
    }

    /**
     * Configures the kernel for a contactless transaction of amount strAmt and then runs
     * EmvPreProc. It returns -1 when EmvPreProc fails and 0 otherwise; none of the configuration
     * calls before it are checked.
     */
    public int preProcess(String strAmt) {
        Logger.logInfo(QpbocFlow.class, "DoPreProc>>>>>>  strAmt :" + strAmt);
        // Selects channel 4. Terminal functions are QPBOC alone when TerminalSettings is enabled
        // and QPBOC|PICC otherwise. For type 258 with offline allowed, the branch below replaces
        // this with QPBOC|ICC.
        emvCore.EmvSetTransChannel(4);
        if (TerminalSettings.getInstance().enabled) {
            emvCore.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC);
        } else {
            emvCore.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC | PosEmvCoreManager.SUPPORT_PICC);
        }
        appContext.pinpadStore.setActive(false);
        int funType = appContext.aidStore.getTransType();
        Logger.logInfo(QpbocFlow.class, "mApp.mCurrTran.getType() = " + funType);
        if (appContext.aidStore.getTransType() == 258) {
            // Read-modify-write of the terminal transaction attributes for type 258. With offline
            // allowed (logged as not forcing online), bit 0x80 of byte 1 is cleared, so 0xC0
            // becomes 0x40. Otherwise byte 0 is ORed with 0x36 and byte 1 with 0x80.
            if (appContext.aidStore.allowOffline()) {
                Logger.logInfo(QpbocFlow.class, "不强制联机");
                byte[] transAttr = emvCore.QPbocGetTerminalTransAttr();
                transAttr[1] &= 0x7f;
                emvCore.QPbocSetTerminalTransAttr(transAttr);
                emvCore.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC | PosEmvCoreManager.SUPPORT_ICC);
            } else {
                Logger.logInfo(QpbocFlow.class, "强制联机");
                String aa = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
                Logger.logInfo(QpbocFlow.class, "mPosEmv.QPbocGetTerminalTransAttr() " + aa);
                // Sets the type to 258, which this branch already requires, so the type stays the
                // same.
                appContext.aidStore.setTransType(258);
                byte[] transAttr2 = emvCore.QPbocGetTerminalTransAttr();
                transAttr2[0] |= 0x36;
                transAttr2[1] |= 0x80;
                emvCore.QPbocSetTerminalTransAttr(transAttr2);
            }
        }
        PosTermInfo termInfo = emvCore.EmvGetTermInfo();
        // The terminal transaction type is set to 2 on every call, whatever the aidStore
        // transaction type is.
        termInfo.bTransType = 2;
        emvCore.EmvSetTermInfo(termInfo);
        PosEmvParam emvParam = emvCore.EmvGetTermPara();
        // When offline is not allowed, byte 3 of ExCapability gains 0x40 and byte 1 of Capability
        // is set to -23 (0xE9). The 0x20 bit of 0xE9 is already set, so the OR that follows leaves
        // it at 0xE9.
        if (!appContext.aidStore.allowOffline()) {
            emvParam.ExCapability[3] |= 0x40;
            emvParam.Capability[1] = -23;
            emvParam.Capability[1] |= 0x20;
        }
        String MerchName = appContext.capkStore.getMerchantName();
        try {
            // The MerchName array is first filled with the GB2312 space byte, so a shorter name is
            // padded with spaces: a 4-byte name fills bytes 0 to 3 and the rest stay spaces. The
            // encoded name must fit the array, because arraycopy throws otherwise and only
            // UnsupportedEncodingException is caught. If that exception occurs, EmvSetTermPara is
            // skipped and the capability changes above are not written.
            byte[] bName = MerchName.getBytes("gb2312");
            Arrays.fill(emvParam.MerchName, " ".getBytes("gb2312")[0]);
            System.arraycopy(bName, 0, emvParam.MerchName, 0, bName.length);
            Logger.logInfo(QpbocFlow.class, "设置商户信息  name:" + MerchName);
            emvCore.EmvSetTermPara(emvParam);
            String emv_param = emvCore.EmvGetTermPara().toString();
            Logger.logInfo(QpbocFlow.class, "emv内核参数:" + emv_param);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The same amount string goes to EmvInputAmt and to EmvPreProc. Balance and detail queries
        // pass "0".
        emvCore.EmvInputAmt(strAmt, null);
        int iret = emvCore.EmvPreProc(strAmt);
        if (iret != 0) {
            Logger.logInfo(QpbocFlow.class, "mPosEmv.EmvPreProc(strAmt) 失败");
            return -1;
        }
        String b = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(QpbocFlow.class, "mPosEmv.QPbocGetTerminalTransAttr() " + b);
        return 0;
    }

    /**
     * Asynchronous flow. Configures and selects, then runs terminal processing, QPbocTrans, CVM,
     * record reading, the exception-file check and FDDA in order. A failure at any stage returns
     * after a CallbackRegistry notification or after handing a code to stateHandler. Only a full
     * offline approval reaches the end, where it sends notification (8, 513) with the card tags
     * and field 55.
     */
    public void doQpbocFlow() {
        Logger.logInfo(QpbocFlow.class, "DoQPbocFlowWithoutHandler");
        PosAccessoryManager posAccessoryManager = PosAccessoryManager.getDefault();
        queryMode = 0;
        // Balance and detail queries pre-process with amount "0" and select without GPO. A detail
        // query (281) also switches queryMode to 1 so that application selection reads the log.
        if (appContext.aidStore.getTransType() == 280 || appContext.aidStore.getTransType() == 281) {
            Logger.logInfo(QpbocFlow.class, "查询余额或者明细");
            gpoSelect = false;
            if (emvCore == null) {
                emvCore = PosEmvCoreManager.getDefault();
                emvCore.EmvEnvInit();
            }
            preProcess("0");
            if (appContext.aidStore.getTransType() == 281) {
                queryMode = 1;
                this.logIndex = 0;
            }
        } else {
            gpoSelect = true;
        }
        // Maps doQpbocTrans's codes to callback codes: -5 and -7 give 65292, -9 gives 1001, and
        // any other nonzero code gives 771. The contactless card is then removed and the card
        // manager closed.
        int iret1 = doQpbocTrans();
        Logger.logInfo(QpbocFlow.class, "DoQpbocTrans() >>>>>  iret : " + iret1);
        String b = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(QpbocFlow.class, "DoQpbocTrans   QPbocGetTerminalTransAttr() " + b);
        if (iret1 != 0) {
            Intent intent = new Intent();
            if (iret1 == -5 || iret1 == -7) {
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", 65292);
            } else if (iret1 == -9) {
                Logger.logInfo(QpbocFlow.class, "外卡，请刷卡支付");
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", 1001);
            } else {
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", 771);
            }
            CallbackRegistry.getInstance().notifyResult(0, intent, null);
            PedKeyWriter keyw = new PedKeyWriter();
            keyw.removeContactlessCard();
            keyw.closeCardManager();
            return;
        }
        // Balance and detail queries stop here and hand over to message 9 with result code 0.
        // Message 9 routes them by type to 20 or 22.
        if (appContext.aidStore.getTransType() == 280 || appContext.aidStore.getTransType() == 281) {
            appContext.aidStore.setNextStep(9);
            appContext.aidStore.setResultCode(iret1);
            getHandler().sendEmptyMessage(appContext.aidStore.getNextStep());
            return;
        }
        // Only -70008 lets the inline flow continue. Any other terminal-processing code is stored
        // and handed to message 4, which routes it.
        int iret2 = emvCore.QPbocTerminalProcess();
        String r3 = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(QpbocFlow.class, "DoQpbocTrans   QPbocGetTerminalTransAttr() " + r3);
        Logger.logInfo(QpbocFlow.class, "QPbocTerminalProcess() >>>>>  iret : " + iret2);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iret2 != -70008) {
            appContext.aidStore.setNextStep(4);
            appContext.aidStore.setResultCode(iret2);
            getHandler().sendEmptyMessage(appContext.aidStore.getNextStep());
            return;
        }
        int iret3 = emvCore.QPbocTrans();
        String b2 = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(QpbocFlow.class, "QPbocTrans   QPbocGetTerminalTransAttr() " + b2);
        Logger.logInfo(QpbocFlow.class, "QPbocTrans() >>>>>  iret : " + iret3);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret3);
        } catch (Exception E) {
            E.printStackTrace();
        }
        // A QPbocTrans result of 1 continues inline. Any other result is stored and sent to
        // message 9, which handles 0, 2, 80, 81 and the rest.
        if (iret3 != 1) {
            Logger.logInfo(QpbocFlow.class, "QPbocTrans() >>>>>  Msg.AC_TC");
            appContext.aidStore.setNextStep(9);
            appContext.aidStore.setResultCode(iret3);
            getHandler().sendEmptyMessage(appContext.aidStore.getNextStep());
            return;
        }
        Logger.logInfo(QpbocFlow.class, "准备终端认证QPbocDoCvm");
        try {
            // An exception thrown by CVM ends the flow with status -9 and code 65283, before any
            // records are read.
            emvCore.QPbocDoCvm();
        } catch (Exception e6) {
            Logger.logInfo(QpbocFlow.class, "QPbocDoCvm() >>>>>  出错");
            appContext.aidStore.setMessage(I18n.getInstance().localize("发生错误,交易终止", "An error occurred and the transaction terminated"));
            appContext.aidStore.setStatus(-9);
            Intent intent3 = new Intent();
            intent3.putExtra("state", "PBOC");
            intent3.putExtra("code", 65283);
            CallbackRegistry.getInstance().notifyResult(0, intent3, null);
            return;
        }
        int iret4 = emvCore.QPbocReadRecordData();
        Logger.logInfo(QpbocFlow.class, "QPbocReadRecordData() >>>>>  iret : " + iret4);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret4);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Read-record codes: 80 becomes -2 and 81 becomes -3, the values message 0 maps to steps
        // 14 and 15. -70004 is a blacklist failure (65283). Codes other than -33 are a general
        // failure (65282). Those last two return early; -33 sends 65298 and then, like -2 and -3,
        // reaches the code below, which stores the result code and next step 0 without sending any
        // message.
        if (iret4 != 0) {
            if (iret4 == 80) {
                iret4 = -2;
            } else if (iret4 == 81) {
                iret4 = -3;
            } else {
                if (iret4 == -70004) {
                    posAccessoryManager.setBeep(true, 1500, 500);
                    try {
                        Thread.currentThread();
                        Thread.sleep(200);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    posAccessoryManager.setBeep(true, 1500, 500);
                    appContext.aidStore.setMessage(I18n.getInstance().localize("该卡被列入黑名单", "The card was blacklisted"));
                    appContext.aidStore.setStatus(-1);
                    Intent intent2 = new Intent();
                    intent2.putExtra("state", "PBOC");
                    intent2.putExtra("code", 65283);
                    CallbackRegistry.getInstance().notifyResult(0, intent2, null);
                    PedKeyWriter keyw2 = new PedKeyWriter();
                    keyw2.removeContactlessCard();
                    keyw2.closeCardManager();
                    return;
                }
                if (iret4 != -33) {
                    appContext.aidStore.setMessage(I18n.getInstance().localize("交易失败", "Transaction failure"));
                    appContext.aidStore.setStatus(-1);
                    posAccessoryManager.setBeep(true, 1500, 500);
                    try {
                        Thread.currentThread();
                        Thread.sleep(200);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    posAccessoryManager.setBeep(true, 1500, 500);
                    PedKeyWriter keyw4 = new PedKeyWriter();
                    keyw4.removeContactlessCard();
                    keyw4.closeCardManager();
                    Intent intent4 = new Intent();
                    intent4.putExtra("state", "PBOC");
                    intent4.putExtra("code", 65282);
                    CallbackRegistry.getInstance().notifyResult(0, intent4, null);
                    return;
                }
                Logger.logInfo(QpbocFlow.class, "QPbocReadRecordData() >>>>>闪卡错误返回");
                Intent intent5 = new Intent();
                intent5.putExtra("state", "PBOC");
                intent5.putExtra("code", 65298);
                CallbackRegistry.getInstance().notifyResult(0, intent5, null);
            }
            appContext.aidStore.setResultCode(iret4);
            appContext.aidStore.setNextStep(0);
            PedKeyWriter keyw3 = new PedKeyWriter();
            keyw3.removeContactlessCard();
            keyw3.closeCardManager();
            return;
        }
        // When tag -24716 is present, the exception file is enabled in the terminal info and
        // checked. -70004 from that check is handled like a blacklisted card: double beep, status
        // -1 and code 65283.
        if (emvCore.EmvGetTlvData(-24716) != null) {
            PosTermInfo termInfo = emvCore.EmvGetTermInfo();
            termInfo.bExceptionFile = 1;
            emvCore.EmvSetTermInfo(termInfo);
            int iret5 = emvCore.EmvCheckException();
            if (iret5 == -70004) {
                posAccessoryManager.setBeep(true, 1500, 500);
                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                posAccessoryManager.setBeep(true, 1500, 500);
                appContext.aidStore.setMessage(I18n.getInstance().localize("该卡被列入黑名单", "The card was blacklisted"));
                appContext.aidStore.setStatus(-1);
                PedKeyWriter keyw2 = new PedKeyWriter();
                keyw2.removeContactlessCard();
                keyw2.closeCardManager();
                Intent intent2 = new Intent();
                intent2.putExtra("state", "PBOC");
                intent2.putExtra("code", 65283);
                CallbackRegistry.getInstance().notifyResult(0, intent2, null);
                return;
            }
        }
        posAccessoryManager.setBeep(true, 1500, 500);
        // A FDDA failure sends notification (8, 64261) and returns without the card-removal calls
        // that the earlier failures make.
        int iret6 = emvCore.QPbocFdda();
        Logger.logInfo(QpbocFlow.class, "QPbocFdda() >>>>>  iret : " + iret6);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret6);
        } catch (Exception E2) {
            E2.printStackTrace();
        }
        if (iret6 != 0) {
            CallbackRegistry.getInstance().notifyResult(8, 64261, null);
            return;
        }
        // Offline approval. Schedules the LED off, stores the available offline amount and sets
        // the offline flag according to whether tag -24716 is present.
        this.delayHandler.postDelayed(this.ledOffTask, 750);
        long amt = emvCore.QPbocGetAvailableOffSpdAmt();
        Logger.logInfo(QpbocFlow.class, "QPbocGetAvailableOffSpdAmt() >>>>>  " + amt);
        appContext.aidStore.setBalance("" + amt);
        if (emvCore.EmvGetTlvData(-24716) != null) {
            appContext.aidStore.setOffline(true);
        } else {
            appContext.aidStore.setOffline(false);
        }
        // The PAN comes from tag 90 with its trailing F padding trimmed, and is null when the tag
        // is missing. Card sequence number and expiry follow the same pattern, except that a
        // missing expiry leaves the stored value unchanged.
        byte[] b3 = emvCore.EmvGetTlvData(90);
        if (b3 != null) {
            String b4 = DataUtil.trimTrailingF(HexUtil.toHexString(b3, 0, b3.length));
            appContext.aidStore.setPan(b4);
        } else {
            appContext.aidStore.setPan(null);
        }
        byte[] bPanSn2 = emvCore.EmvGetTlvData(24372);
        if (bPanSn2 != null) {
            String panSn2 = HexUtil.toHexString(bPanSn2, 0, bPanSn2.length);
            Logger.logInfo(QpbocFlow.class, " " + panSn2);
            appContext.aidStore.setCardSeq(HexUtil.toHexString(bPanSn2, 0, bPanSn2.length));
        } else {
            appContext.aidStore.setCardSeq(null);
        }
        byte[] cardbytes_5f2 = emvCore.EmvGetTlvData(24356);
        if (cardbytes_5f2 != null) {
            String card_5f2_data = HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length);
            Logger.logInfo(QpbocFlow.class, " " + card_5f2_data);
            appContext.aidStore.setExpiry(HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length));
        }
        if (appContext.aidStore.getCardOrg() == null) {
            appContext.aidStore.setCardOrg("CUP");
        }
        appContext.aidStore.setResultCode(0);
        appContext.aidStore.setMessage(I18n.getInstance().localize("交易成功", "A successful deal"));
        appContext.aidStore.setStatus(0);
        byte[] bs = emvCore.EmvGetTlvData(149);
        String tvr = null;
        if (bs != null) {
            tvr = HexUtil.toHexString(bs, 0, bs.length);
        }
        byte[] bs1 = emvCore.EmvGetTlvData(155);
        String tsi = null;
        if (bs1 != null) {
            tsi = HexUtil.toHexString(bs1, 0, bs1.length);
        }
        byte[] bs2 = emvCore.EmvGetTlvData(-24794);
        String tc = null;
        if (bs2 != null) {
            tc = HexUtil.toHexString(bs2, 0, bs2.length);
        }
        byte[] bs3 = emvCore.EmvGetTlvData(132);
        String aid = null;
        if (bs3 != null) {
            aid = HexUtil.toHexString(bs3, 0, bs3.length);
        }
        byte[] bs4 = emvCore.EmvGetTlvData(-24778);
        String atc = null;
        if (bs4 != null) {
            atc = HexUtil.toHexString(bs4, 0, bs4.length);
        }
        byte[] bs5 = emvCore.EmvGetTlvData(80);
        String appLabel = null;
        if (bs5 != null) {
            try {
                appLabel = new String(bs5, "GBK");
            } catch (UnsupportedEncodingException e4) {
                e4.printStackTrace();
            }
        }
        byte[] bs6 = emvCore.EmvGetTlvData(-223);
        String apn = null;
        if (bs6 != null) {
            try {
                apn = new String(bs6, "GBK");
            } catch (UnsupportedEncodingException e5) {
                e5.printStackTrace();
            }
        }
        byte[] bs7 = emvCore.EmvGetTlvData(-24816);
        String iad = null;
        if (bs7 != null) {
            iad = HexUtil.toHexString(bs7, 0, bs7.length);
        }
        byte[] bs8 = emvCore.EmvGetTlvData(130);
        String aip = null;
        if (bs8 != null) {
            aip = HexUtil.toHexString(bs8, 0, bs8.length);
        }
        byte[] bs9 = emvCore.EmvGetTlvData(24372);
        String csn = null;
        if (bs9 != null) {
            csn = HexUtil.toHexString(bs9, 0, bs9.length);
        }
        byte[] bs10 = emvCore.EmvGetTlvData(-24777);
        String unpreNum = null;
        if (bs10 != null) {
            unpreNum = HexUtil.toHexString(bs10, 0, bs10.length);
        }
        byte[] bs11 = emvCore.EmvGetTlvData(-24780);
        String cvmr = null;
        if (bs11 != null) {
            cvmr = HexUtil.toHexString(bs11, 0, bs11.length);
        }
        byte[] bs12 = emvCore.EmvGetTlvData(-24781);
        String termCap = null;
        if (bs12 != null) {
            termCap = HexUtil.toHexString(bs12, 0, bs12.length);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("TC", tc);
        resultIntent.putExtra("TVR", tvr);
        resultIntent.putExtra("AID", aid);
        resultIntent.putExtra("ATC", atc);
        resultIntent.putExtra("TSI", tsi);
        resultIntent.putExtra("APP_LABEL", appLabel);
        resultIntent.putExtra("APN", apn);
        resultIntent.putExtra("IAD", iad);
        resultIntent.putExtra("AIP", aip);
        resultIntent.putExtra("CSN", csn);
        resultIntent.putExtra("Unpr Num", unpreNum);
        resultIntent.putExtra("CVMR", cvmr);
        resultIntent.putExtra("Term Cap", termCap);
        Logger.logInfo(QpbocFlow.class, "TC" + tc);
        Logger.logInfo(QpbocFlow.class, "TVR" + tvr);
        Logger.logInfo(QpbocFlow.class, "AID" + aid);
        Logger.logInfo(QpbocFlow.class, "ATC" + atc);
        Logger.logInfo(QpbocFlow.class, "TSI" + tsi);
        Logger.logInfo(QpbocFlow.class, "APP_LABEL" + appLabel);
        Logger.logInfo(QpbocFlow.class, "APN" + apn);
        Logger.logInfo(QpbocFlow.class, "IAD" + iad);
        Logger.logInfo(QpbocFlow.class, "AIP" + aip);
        Logger.logInfo(QpbocFlow.class, "CSN" + csn);
        Logger.logInfo(QpbocFlow.class, "Unpr Num" + unpreNum);
        Logger.logInfo(QpbocFlow.class, "CVMR" + cvmr);
        Logger.logInfo(QpbocFlow.class, "Term Cap" + termCap);
        // buildField55 must run before setIssuerScript, which reads aidParams[55]. On this path
        // the issuer-script slot carries the field-55 hex.
        buildField55();
        ApprovalBuilder resultBuilder = new ApprovalBuilder(resultIntent);
        Logger.logInfo(QpbocFlow.class, "电子现金交易成功");
        resultBuilder.setIssuerScript(HexUtil.toHexString(appContext.aidParams[55].value, 0, appContext.aidParams[55].length));
        resultBuilder.setResult(0);
        Logger.logInfo(QpbocFlow.class, "setResult(0)");
        // Takes the first 8 bytes of tag -24794 as the cryptogram.
        resultBuilder.setAc(HexUtil.toHexString(emvCore.EmvGetTlvData(-24794), 0, 8));
        byte[] reversal = buildReverseField55();
        // Converts the reversal bytes into hex characters, two per byte, so 12 bytes of TLV become
        // a 24-character string.
        int hexLen = reversal.length * 2;
        byte[] hex = new byte[hexLen];
        BcdUtil.bytesToHexCharsInto(reversal, 0, hex, 0, hexLen, true);
        resultBuilder.setReverseField55(new String(hex, 0, hexLen));
        Logger.logInfo(QpbocFlow.class, "setReversalData");
        CallbackRegistry.getInstance().notifyResult(8, 513, resultBuilder.build());
    }

    /**
     * Synchronous variant that returns a code instead of notifying on most failures. It returns
     * doQpbocTrans's negative code unchanged, -1 for a terminal-processing or QPbocTrans failure,
     * and 0 once the PAN data has been read. Only balance and detail queries still go through
     * stateHandler.
     */
    public int doQpbocFlowSync() {
        trackRecord = new IccDataBuilder(new Intent());
        queryMode = 0;
        // preProcess runs once before the type check, so balance and detail queries pre-process
        // twice with amount "0".
        preProcess("0");
        if (appContext.aidStore.getTransType() == 280 || appContext.aidStore.getTransType() == 281) {
            Logger.logInfo(QpbocFlow.class, "简易流程查询余额或者明细");
            gpoSelect = false;
            if (emvCore == null) {
                emvCore = PosEmvCoreManager.getDefault();
                emvCore.EmvEnvInit();
            }
            preProcess("0");
            if (appContext.aidStore.getTransType() == 281) {
                queryMode = 1;
                this.logIndex = 0;
            }
        } else {
            gpoSelect = true;
        }
        int iret1 = doQpbocTrans();
        if (iret1 != 0) {
            return iret1;
        }
        if (appContext.aidStore.getTransType() == 280 || appContext.aidStore.getTransType() == 281) {
            appContext.aidStore.setNextStep(9);
            appContext.aidStore.setResultCode(iret1);
            getHandler().sendEmptyMessage(appContext.aidStore.getNextStep());
            return 0;
        }
        int iret2 = emvCore.QPbocTerminalProcess();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iret2 != -70008) {
            return -1;
        }
        int iret3 = emvCore.QPbocTrans();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret3);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Only -70001 and -9 from QPbocTrans stop here. Every other result goes on to read the
        // PAN.
        if (iret3 == -70001 || iret3 == -9) {
            return -1;
        }
        // The QPbocReadPanByReadRecord code is only stored as the last error. The tag reads below
        // run whatever it returns.
        int iret4 = emvCore.QPbocReadPanByReadRecord();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret4);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Tag 90 sets the PAN and masked PAN in aidStore and trackRecord. If tag 87 is present, it
        // then replaces aidStore's PAN with the digits before the first 'D', while trackRecord
        // keeps the tag-90 PAN. Without tag 87, aidStore's PAN becomes null.
        byte[] bCardName = emvCore.EmvGetTlvData(90);
        if (bCardName != null) {
            String strtrac2 = DataUtil.trimTrailingF(HexUtil.toHexString(bCardName, 0, bCardName.length));
            appContext.aidStore.setPan(strtrac2);
            trackRecord.setPan(strtrac2);
            trackRecord.setMaskedPan(CardDataUtil.maskCardNo(strtrac2, true));
        }
        byte[] bCardName1 = emvCore.EmvGetTlvData(87);
        if (bCardName1 != null) {
            String _strtrac2 = HexUtil.toHexString(bCardName1, 0, bCardName1.length);
            appContext.aidStore.setTrack2(HexUtil.toHexString(bCardName1, 0, bCardName1.length).getBytes());
            trackRecord.setTrack2(HexUtil.toHexString(bCardName1, 0, bCardName1.length));
            String strtrac22 = _strtrac2.substring(0, _strtrac2.indexOf("D"));
            appContext.aidStore.setPan(strtrac22);
        } else {
            appContext.aidStore.setPan(null);
        }
        byte[] bCardSN = emvCore.EmvGetTlvData(24372);
        if (bCardSN != null) {
            String CardSeque = HexUtil.toHexString(bCardSN, 0, bCardSN.length);
            Logger.logInfo(QpbocFlow.class, " " + CardSeque);
            appContext.aidStore.setCardSeq(HexUtil.toHexString(bCardSN, 0, bCardSN.length));
            trackRecord.setCardSeqNo(HexUtil.toHexString(bCardSN, 0, bCardSN.length));
        } else {
            appContext.aidStore.setCardSeq(null);
            trackRecord.setCardSeqNo(null);
        }
        if (appContext.aidStore.getCardOrg() == null) {
            appContext.aidStore.setCardOrg("CUP");
        }
        byte[] cardbytes_5f2 = emvCore.EmvGetTlvData(24356);
        // A missing expiry still counts as success; trackRecord's expiry date just stays unset.
        if (cardbytes_5f2 == null) {
            return 0;
        }
        String card_5f2_data = HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length);
        Logger.logInfo(QpbocFlow.class, " " + card_5f2_data);
        appContext.aidStore.setExpiry(HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length));
        trackRecord.setExpDate(HexUtil.toHexString(cardbytes_5f2, 0, cardbytes_5f2.length));
        return 0;
    }

    /**
     * Builds the application list and selects an application, returning 0 on success or a negative
     * code. -2 and -3 come from results 80 and 81, -4 from an empty list or any other failure, -5,
     * -6 and -7 from specific selection results, and -9 from a list with no matching AID or from
     * an exception during selection.
     */
    public int doQpbocTrans() {
        // Resets TVR and TSI to zero placeholders: 10 and 4 hex digits, that is 5 and 2 bytes.
        // Later steps overwrite them with the card's values.
        appContext.aidStore.setTvr("0000000000");
        appContext.aidStore.setTsi("0000");
        Logger.logInfo(QpbocFlow.class, "DoQpbocTrans>>>>>");
        int iret = emvCore.EmvCreateAppList(queryMode);
        Logger.logInfo(QpbocFlow.class, "EmvCreateAppList[ret]: " + iret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iret == 0) {
            // checkAppList's -9 passes through unchanged. -1 (empty list) falls to the "选择应用出错"
            // log and -4. Any other code goes on to selection.
            int iret2 = checkAppList();
            if (iret2 == -9) {
                Log.e(logTag, "外卡");
                return -9;
            }
            if (iret2 != -1) {
                int ret;
                Logger.logInfo(QpbocFlow.class, "goto EmvSelect App");
                String b = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
                Logger.logInfo(QpbocFlow.class, "EmvCreateAppList   QPbocGetTerminalTransAttr() " + b);
                try {
                    // queryMode 1 selects for a log read. With queryMode 0, gpoSelect chooses
                    // between selecting without GPO (balance and detail) and a full EmvSelectApp.
                    if (queryMode == 0) {
                        if (!gpoSelect) {
                            Logger.logInfo(QpbocFlow.class, "无读取log无GPO选择应用");
                            ret = emvCore.PiccSelectAppNoGPO(0);
                        } else {
                            Logger.logInfo(QpbocFlow.class, "无读取log有GPO选择应用");
                            ret = emvCore.EmvSelectApp(0, 0);
                        }
                    } else {
                        Logger.logInfo(QpbocFlow.class, "有读取log有GPO选择应用");
                        ret = emvCore.EmvSelectAppForLog(0, 1, 0);
                    }
                } catch (Exception e2) {
                    // An exception during selection sends code 65282 and returns -9. doQpbocFlow
                    // treats -9 like a non-matching card list and also sends code 1001.
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 65282);
                    CallbackRegistry.getInstance().notifyResult(0, intent, null);
                    return -9;
                }
                try {
                    ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                String r1 = HexUtil.toSpacedHex(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
                Logger.logInfo(QpbocFlow.class, "EmvSelectApp   QPbocGetTerminalTransAttr() " + r1);
                Logger.logInfo(QpbocFlow.class, "EmvSelect App[ret]:" + ret);
                try {
                    // Only logs the card's 9F68 value. Exceptions here are swallowed and do not
                    // change the returned code.
                    byte[] c9f68 = ServiceManager.getInstence().getCard().getEmvData(40808);
                    if (c9f68 != null) {
                        String c9f68s = HexUtil.toSpacedHex(c9f68, c9f68.length);
                        Logger.logInfo(QpbocFlow.class, "[9f68]:" + c9f68s);
                    } else {
                        Logger.logInfo(QpbocFlow.class, "[9f68]:null");
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                // Maps selection results to this method's codes: 80 gives -2, 81 gives -3, -70022
                // gives -5, -70004 gives -6, -70001 gives -7, any other nonzero result gives -4,
                // and 0 stays 0.
                if (ret == 80) {
                    return -2;
                }
                if (ret == 81) {
                    return -3;
                }
                if (ret == -70022) {
                    return -5;
                }
                if (ret == -70004) {
                    return -6;
                }
                if (ret == -70001) {
                    return -7;
                }
                if (ret != 0) {
                    return -4;
                }
                return 0;
            }
            Log.e(logTag, "选择应用出错");
            return -4;
        }
        // Failure to create the list uses the same mapping for 80 and 81; every other nonzero code
        // becomes -4.
        if (iret == 80) {
            return -2;
        }
        if (iret == 81) {
            return -3;
        }
        return -4;
    }

    /**
     * Returns -1, with a message stored, when the kernel reports no applications. Returns -9 when
     * none of the ready applications has an AID starting "A000000333". Otherwise returns 0,
     * including when the ready list is null.
     */
    public int checkAppList() {
        int iAppListNum = emvCore.EmvGetAppListNum();
        Log.d(logTag, "appnum = " + iAppListNum);
        if (iAppListNum == 0) {
            Log.e(logTag, "no app in Applist");
            appContext.aidStore.setMessage(I18n.getInstance().localize("应用列表不存在", "The application list does not exist"));
            return -1;
        }
        PosEmvAppList[] appLists = emvCore.EmvGetReadyAppList();
        if (appLists != null) {
            Log.d(logTag, "EMV_APPLIST-------1");
            int ret = -1;
            for (int i = 0; i < appLists.length; i++) {
                // Compares only the first 5 bytes of each AID. ret ends up as the index of the
                // last match, but only the -1 check below uses it.
                String strAid = HexUtil.toHexString(appLists[i].AID, 0, 5);
                Log.d(logTag, "strAid = " + strAid);
                if ("A000000333".equals(strAid)) {
                    Log.d(logTag, "EMV_APPLIST(i = " + i + ")");
                    ret = i;
                }
            }
            if (ret == -1) {
                Log.e(logTag, "外卡");
                return -9;
            }
        }
        return 0;
    }

    public Handler getHandler() {
        return this.stateHandler;
    }

    /**
     * Walks field-55 bytes and logs each TLV element, mainly for tracing. It always returns 0,
     * including when it stops early.
     */
    public int parseField55(byte[] data) {
        Logger.logInfo(QpbocFlow.class, "parseF55 ..");
        Logger.logInfo(QpbocFlow.class, "F55 len = " + data.length);
        int iCount = 0;
        while (iCount < data.length) {
            // tlv: tag, value offset, value length
            short[] tlv = DataUtil.decodeTlv(data, iCount);
            // Stops at the first element that cannot be decoded or whose value would run past the
            // data. Otherwise it jumps to the end of the value: a 0x9F26 element with its value at
            // offset 3 and length 8 sets iCount to 11.
            if (tlv != null && tlv.length == 3 && data.length >= tlv[1] + tlv[2]) {
                byte[] rBuf = new byte[tlv[2]];
                System.arraycopy(data, (int) tlv[1], rBuf, 0, tlv[2]);
                Logger.logInfo(QpbocFlow.class, "TLVParse [" + HexUtils.toHexString(DataUtil.shortToBytes(tlv[0]), false) + "][" + ((int) tlv[2]) + "][" + HexUtils.toHexString(rBuf) + "]");
                iCount = tlv[1] + tlv[2];
            } else {
                break;
            }
        }
        return 0;
    }

    /**
     * Assembles field 55 as TLV from kernel tags into a 256-byte buffer and stores the trimmed
     * copy in aidParams[55] (present, value, length), which messages 9 and 21 and doQpbocFlow then
     * read as hex. Returns -1 for unlisted transaction types and 0 otherwise.
     */
    public int buildField55() {
        String aa;
        Logger.logInfo(QpbocFlow.class, "setF55_BILL...");
        // Each encodeTlv call returns the offset just past the element it wrote. That offset is
        // the start of the next element and, at the end, the total field length, so the elements
        // written must fit in 256 bytes.
        byte[] field55Buf = new byte[256];
        int funType = appContext.aidStore.getTransType();
        Logger.logInfo(QpbocFlow.class, "funType = " + funType);
        // Only these transaction types build field 55. Any other type returns -1 and leaves
        // aidParams[55] holding whatever it held before.
        switch (appContext.aidStore.getTransType()) {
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
                break;
            default:
                return -1;
        }
        String aa2 = String.valueOf(emvCore);
        Logger.logInfo(QpbocFlow.class, " %%%%     mPosEmv : " + aa2);
        byte[] appCryp = emvCore.EmvGetTlvData(-24794);
        int iFieldLen = 0;
        if (appCryp != null) {
            aa = HexUtil.toSpacedHex(appCryp, appCryp.length);
            Logger.logInfo(QpbocFlow.class, "0x9F26[appCryp]:" + aa);
            // The cryptogram is written first, at offset 0, with a fixed length of 8. The elements
            // that follow also use fixed lengths (CID 1, 9F37 4, ATC 2, TVR 5, 9A 3, 9C 1, 9F02 6,
            // 5F2A 2, 82 2, 9F1A 2), while IAD uses the length the kernel returned.
            iFieldLen = DataUtil.encodeTlv((short) -24794, appCryp, 0, field55Buf, 0, 8);
        }
        byte[] IAD = emvCore.EmvGetTlvData(-24816);
        if (IAD != null) {
            aa = HexUtil.toHexString(IAD, 0, IAD.length);
            Logger.logInfo(QpbocFlow.class, "0x9F10[IAD]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) -24816, IAD, 0, field55Buf, iFieldLen, IAD.length);
        }
        byte[] CID = emvCore.EmvGetTlvData(-24793);
        if (CID != null) {
            aa = HexUtil.toHexString(CID, 0, CID.length);
            Logger.logInfo(QpbocFlow.class, "1>>>>0x9F27[CID]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) -24793, CID, 0, field55Buf, iFieldLen, 1);
        } else if (IAD != null) {
            byte[] cid = {toCidByte(IAD[4])};
            String aa3 = HexUtil.toHexString(cid, 0, 1);
            Logger.logInfo(QpbocFlow.class, "2>>>>0x9F27[CID]:" + aa3);
            iFieldLen = DataUtil.encodeTlv((short) -24793, cid, 0, field55Buf, iFieldLen, 1);
        }
        byte[] unpredNum = emvCore.EmvGetTlvData(-24777);
        if (unpredNum != null) {
            aa = HexUtil.toHexString(unpredNum, 0, unpredNum.length);
            Logger.logInfo(QpbocFlow.class, "0x9F37[unpredNum]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) -24777, unpredNum, 0, field55Buf, iFieldLen, 4);
        }
        byte[] ATC = emvCore.EmvGetTlvData(-24778);
        if (ATC != null) {
            aa = HexUtil.toHexString(ATC, 0, ATC.length);
            Logger.logInfo(QpbocFlow.class, "0x9F36[ATC]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) -24778, ATC, 0, field55Buf, iFieldLen, 2);
        }
        byte[] TVR = emvCore.EmvGetTlvData(149);
        if (TVR != null) {
            aa = HexUtil.toHexString(TVR, 0, TVR.length);
            Logger.logInfo(QpbocFlow.class, "0x95[TVR]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) 149, TVR, 0, field55Buf, iFieldLen, 5);
        }
        byte[] transDate = emvCore.EmvGetTlvData(154);
        if (transDate != null) {
            aa = HexUtil.toSpacedHex(transDate, transDate.length);
            Logger.logInfo(QpbocFlow.class, "0x9A[transDate]: " + aa);
            iFieldLen = DataUtil.encodeTlv((short) 154, transDate, 0, field55Buf, iFieldLen, 3);
        }
        byte[] transType = emvCore.EmvGetTlvData(156);
        if (transType != null) {
            aa = HexUtil.toHexString(transType, 0, transType.length);
            Logger.logInfo(QpbocFlow.class, "0x9C[transType]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) 156, transType, 0, field55Buf, iFieldLen, 1);
        }
        byte[] transAmount = emvCore.EmvGetTlvData(-24830);
        // A missing amount leaves 0x9F02 out entirely. Only 0x9F03 below gets a zero default.
        if (transAmount == null) {
            Logger.logInfo(QpbocFlow.class, "0x9F02 is null");
            "000000".getBytes();
        } else {
            aa = HexUtil.toHexString(transAmount, 0, transAmount.length);
            Logger.logInfo(QpbocFlow.class, "0x9F02[transAmount]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) -24830, transAmount, 0, field55Buf, iFieldLen, 6);
        }
        byte[] currencyCode = emvCore.EmvGetTlvData(24362);
        if (currencyCode != null) {
            aa = HexUtil.toHexString(currencyCode, 0, currencyCode.length);
            Logger.logInfo(QpbocFlow.class, "0x5F2A[currencyCode]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) 24362, currencyCode, 0, field55Buf, iFieldLen, 2);
        }
        byte[] appInter = emvCore.EmvGetTlvData(130);
        if (appInter != null) {
            aa = HexUtil.toHexString(appInter, 0, appInter.length);
            Logger.logInfo(QpbocFlow.class, "0x82[appInter]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) 130, appInter, 0, field55Buf, iFieldLen, 2);
        }
        byte[] terCounCode = emvCore.EmvGetTlvData(-24806);
        if (terCounCode != null) {
            aa = HexUtil.toHexString(terCounCode, 0, terCounCode.length);
            Logger.logInfo(QpbocFlow.class, "0x9F1A[terCounCode]:" + aa);
            iFieldLen = DataUtil.encodeTlv((short) -24806, terCounCode, 0, field55Buf, iFieldLen, 2);
        }
        // 0x9F03 is always written: as six zero bytes when the kernel has no value.
        byte[] amountOther = emvCore.EmvGetTlvData(-24829);
        if (amountOther == null) {
            amountOther = new byte[6];
        }
        String aa4 = HexUtil.toHexString(amountOther, 0, amountOther.length);
        Logger.logInfo(QpbocFlow.class, "0x9F03[amountOther]:" + aa4);
        int iFieldLen2 = DataUtil.encodeTlv((short) -24829, amountOther, 0, field55Buf, iFieldLen, 6);
        // 0x9F33 is always written with a fixed length of 3.
        byte[] terCapab = emvCore.EmvGetTlvData(-24781);
        String aa5 = HexUtil.toHexString(terCapab, 0, terCapab.length);
        Logger.logInfo(QpbocFlow.class, "0x9F33[terCapab]:" + aa5);
        int iFieldLen3 = DataUtil.encodeTlv((short) -24781, terCapab, 0, field55Buf, iFieldLen2, 3);
        int iFieldLen4;
        // Both branches add 9F34, 9F35, 9F1E, 84, 9F09, 9F41 and 9F63 when present. The
        // electronic-cash branch also adds 9F74 and always ends with 8A, using "Y1" when absent.
        // The other branch always writes 9F34, as three zero bytes when absent, and adds 91, 71,
        // 72 and DF31.
        if (appContext.aidStore.isECash()) {
            Logger.logInfo(QpbocFlow.class, "获取电子现金快速支付TAG");
            byte[] dOut_9f1e = emvCore.EmvGetTlvData(-24802);
            if (dOut_9f1e != null) {
                String aa6 = HexUtil.toHexString(dOut_9f1e, 0, dOut_9f1e.length);
                Logger.logInfo(QpbocFlow.class, "0x9F1E[DataOut]:" + aa6);
                iFieldLen3 = DataUtil.encodeTlv((short) -24802, dOut_9f1e, 0, field55Buf, iFieldLen3, dOut_9f1e.length);
            }
            byte[] dOut_84 = emvCore.EmvGetTlvData(132);
            if (dOut_84 != null) {
                String aa7 = HexUtil.toHexString(dOut_84, 0, dOut_84.length);
                Logger.logInfo(QpbocFlow.class, "0x84[DataOut]:" + aa7);
                iFieldLen3 = DataUtil.encodeTlv((short) 132, dOut_84, 0, field55Buf, iFieldLen3, dOut_84.length);
            }
            byte[] dOut_9f09 = emvCore.EmvGetTlvData(-24823);
            if (dOut_9f09 != null) {
                String aa8 = HexUtil.toHexString(dOut_9f09, 0, dOut_9f09.length);
                Logger.logInfo(QpbocFlow.class, "0x9F09[DataOut]:" + aa8);
                iFieldLen3 = DataUtil.encodeTlv((short) -24823, dOut_9f09, 0, field55Buf, iFieldLen3, dOut_9f09.length);
            }
            byte[] dOut_9f41 = emvCore.EmvGetTlvData(-24767);
            if (dOut_9f41 != null) {
                String aa9 = HexUtil.toHexString(dOut_9f41, 0, dOut_9f41.length);
                Logger.logInfo(QpbocFlow.class, "0x9F41[DataOut]:" + aa9);
                iFieldLen3 = DataUtil.encodeTlv((short) -24767, dOut_9f41, 0, field55Buf, iFieldLen3, dOut_9f41.length);
            }
            byte[] dOut_9f34 = emvCore.EmvGetTlvData(-24780);
            if (dOut_9f34 != null) {
                String aa10 = HexUtil.toHexString(dOut_9f34, 0, dOut_9f34.length);
                Logger.logInfo(QpbocFlow.class, "0x9F34[DataOut]:" + aa10);
                iFieldLen3 = DataUtil.encodeTlv((short) -24780, dOut_9f34, 0, field55Buf, iFieldLen3, dOut_9f34.length);
            }
            byte[] dOut_9f35 = emvCore.EmvGetTlvData(-24779);
            if (dOut_9f35 != null) {
                String aa11 = HexUtil.toHexString(dOut_9f35, 0, dOut_9f35.length);
                Logger.logInfo(QpbocFlow.class, "0x9F35[DataOut]:" + aa11);
                iFieldLen3 = DataUtil.encodeTlv((short) -24779, dOut_9f35, 0, field55Buf, iFieldLen3, dOut_9f35.length);
            }
            byte[] dOut_9f74 = emvCore.EmvGetTlvData(-24716);
            if (dOut_9f74 != null) {
                String aa12 = HexUtil.toHexString(dOut_9f74, 0, dOut_9f74.length);
                Logger.logInfo(QpbocFlow.class, "0x9F74[DataOut]:" + aa12);
                iFieldLen3 = DataUtil.encodeTlv((short) -24716, dOut_9f74, 0, field55Buf, iFieldLen3, dOut_9f74.length);
            }
            byte[] dOut_9f63 = emvCore.EmvGetTlvData(-24733);
            if (dOut_9f63 != null) {
                String aa13 = HexUtil.toHexString(dOut_9f63, 0, dOut_9f63.length);
                Logger.logInfo(QpbocFlow.class, "0x9F63[DataOut]:" + aa13);
                iFieldLen3 = DataUtil.encodeTlv((short) -24733, dOut_9f63, 0, field55Buf, iFieldLen3, dOut_9f63.length);
            }
            byte[] authResCode = emvCore.EmvGetTlvData(138);
            if (authResCode != null) {
                String aa14 = HexUtil.toHexString(authResCode, 0, authResCode.length);
                Logger.logInfo(QpbocFlow.class, "0x8A[authResCode]:" + aa14);
                iFieldLen4 = DataUtil.encodeTlv((short) 138, authResCode, 0, field55Buf, iFieldLen3, 2);
            } else {
                iFieldLen4 = DataUtil.encodeTlv((short) 138, "Y1".getBytes(), 0, field55Buf, iFieldLen3, 2);
            }
        } else {
            byte[] dOut_9f342 = emvCore.EmvGetTlvData(-24780);
            if (dOut_9f342 != null) {
                String aa15 = HexUtil.toHexString(dOut_9f342, 0, dOut_9f342.length);
                Logger.logInfo(QpbocFlow.class, "0x9F34[DataOut]:" + aa15);
                iFieldLen4 = DataUtil.encodeTlv((short) -24780, dOut_9f342, 0, field55Buf, iFieldLen3, dOut_9f342.length);
            } else {
                iFieldLen4 = DataUtil.encodeTlv((short) -24780, new byte[3], 0, field55Buf, iFieldLen3, 3);
            }
            byte[] dOut_9f352 = emvCore.EmvGetTlvData(-24779);
            if (dOut_9f352 != null) {
                String aa16 = HexUtil.toHexString(dOut_9f352, 0, dOut_9f352.length);
                Logger.logInfo(QpbocFlow.class, "0x9F35[DataOut]:" + aa16);
                iFieldLen4 = DataUtil.encodeTlv((short) -24779, dOut_9f352, 0, field55Buf, iFieldLen4, dOut_9f352.length);
            }
            byte[] dOut_9f1e2 = emvCore.EmvGetTlvData(-24802);
            if (dOut_9f1e2 != null) {
                String aa17 = HexUtil.toHexString(dOut_9f1e2, 0, dOut_9f1e2.length);
                Logger.logInfo(QpbocFlow.class, "0x9F1E[DataOut]:" + aa17);
                iFieldLen4 = DataUtil.encodeTlv((short) -24802, dOut_9f1e2, 0, field55Buf, iFieldLen4, dOut_9f1e2.length);
            }
            byte[] dOut_842 = emvCore.EmvGetTlvData(132);
            if (dOut_842 != null) {
                String aa18 = HexUtil.toHexString(dOut_842, 0, dOut_842.length);
                Logger.logInfo(QpbocFlow.class, "0x84[DataOut]:" + aa18);
                iFieldLen4 = DataUtil.encodeTlv((short) 132, dOut_842, 0, field55Buf, iFieldLen4, dOut_842.length);
            }
            byte[] dOut_9f092 = emvCore.EmvGetTlvData(-24823);
            if (dOut_9f092 != null) {
                String aa19 = HexUtil.toHexString(dOut_9f092, 0, dOut_9f092.length);
                Logger.logInfo(QpbocFlow.class, "0x9F09[DataOut]:" + aa19);
                iFieldLen4 = DataUtil.encodeTlv((short) -24823, dOut_9f092, 0, field55Buf, iFieldLen4, dOut_9f092.length);
            }
            byte[] dOut_9f412 = emvCore.EmvGetTlvData(-24767);
            if (dOut_9f412 != null) {
                String aa20 = HexUtil.toHexString(dOut_9f412, 0, dOut_9f412.length);
                Logger.logInfo(QpbocFlow.class, "0x9F41[DataOut]:" + aa20);
                iFieldLen4 = DataUtil.encodeTlv((short) -24767, dOut_9f412, 0, field55Buf, iFieldLen4, dOut_9f412.length);
            }
            byte[] dOut_912 = emvCore.EmvGetTlvData(145);
            if (dOut_912 != null) {
                String aa21 = HexUtil.toHexString(dOut_912, 0, dOut_912.length);
                Logger.logInfo(QpbocFlow.class, "0x91[DataOut]:" + aa21);
                iFieldLen4 = DataUtil.encodeTlv((short) 145, dOut_912, 0, field55Buf, iFieldLen4, dOut_912.length);
            }
            byte[] dOut_712 = emvCore.EmvGetTlvData(113);
            if (dOut_712 != null) {
                String aa22 = HexUtil.toHexString(dOut_712, 0, dOut_712.length);
                Logger.logInfo(QpbocFlow.class, "0x71[DataOut]:" + aa22);
                iFieldLen4 = DataUtil.encodeTlv((short) 113, dOut_712, 0, field55Buf, iFieldLen4, dOut_712.length);
            }
            byte[] dOut_722 = emvCore.EmvGetTlvData(114);
            if (dOut_722 != null) {
                String aa23 = HexUtil.toHexString(dOut_722, 0, dOut_722.length);
                Logger.logInfo(QpbocFlow.class, "0x72[DataOut]:" + aa23);
                iFieldLen4 = DataUtil.encodeTlv((short) 114, dOut_722, 0, field55Buf, iFieldLen4, dOut_722.length);
            }
            byte[] dOut_DF31 = emvCore.EmvGetTlvData(-8399);
            if (dOut_DF31 != null) {
                String aa24 = HexUtil.toHexString(dOut_DF31, 0, dOut_DF31.length);
                Logger.logInfo(QpbocFlow.class, "0xDF31[DataOut]:" + aa24);
                iFieldLen4 = DataUtil.encodeTlv((short) -8399, dOut_DF31, 0, field55Buf, iFieldLen4, dOut_DF31.length);
            }
            byte[] dOut_9f632 = emvCore.EmvGetTlvData(-24733);
            if (dOut_9f632 != null) {
                String aa25 = HexUtil.toHexString(dOut_9f632, 0, dOut_9f632.length);
                Logger.logInfo(QpbocFlow.class, "0x9F63[DataOut]:" + aa25);
                iFieldLen4 = DataUtil.encodeTlv((short) -24733, dOut_9f632, 0, field55Buf, iFieldLen4, dOut_9f632.length);
            }
        }
        // The stored value is an exact-length copy of the bytes written. parseField55 only logs
        // it, so the aidParams fields are set whatever it finds.
        byte[] field55Data = new byte[iFieldLen4];
        System.arraycopy(field55Buf, 0, field55Data, 0, iFieldLen4);
        String aa26 = HexUtil.toSpacedHex(field55Data, iFieldLen4);
        Logger.logInfo(QpbocFlow.class, "Field55: " + aa26);
        parseField55(field55Data);
        appContext.aidParams[55].present = true;
        appContext.aidParams[55].value = field55Data;
        appContext.aidParams[55].length = iFieldLen4;
        return 0;
    }

    /**
     * Replaces the static context that every instance and flow reads, so it affects all later
     * calls.
     */
    public void setAppContext(TerminalSettings appContext2) {
        appContext = appContext2;
    }

    /**
     * Builds the reversal field 55 from TVR (always written first, with a fixed length of 5), then
     * 0x9F1E and 0x9F10 when present. Returns only the bytes written, as an exact-length array.
     */
    public byte[] buildReverseField55() {
        Logger.logInfo(QpbocFlow.class, "setReverseF55 ....");
        byte[] reverse55 = new byte[256];
        int iFieldLen = DataUtil.encodeTlv((short) 149, emvCore.EmvGetTlvData(149), 0, reverse55, 0, 5);
        byte[] dOut_9f1e = emvCore.EmvGetTlvData(-24802);
        if (dOut_9f1e != null) {
            iFieldLen = DataUtil.encodeTlv((short) -24802, dOut_9f1e, 0, reverse55, iFieldLen, dOut_9f1e.length);
        }
        byte[] IAD = emvCore.EmvGetTlvData(-24816);
        if (IAD != null) {
            iFieldLen = DataUtil.encodeTlv((short) -24816, IAD, 0, reverse55, iFieldLen, IAD.length);
        }
        byte[] revers55Data = new byte[iFieldLen];
        System.arraycopy(reverse55, 0, revers55Data, 0, iFieldLen);
        Logger.logInfo(QpbocFlow.class, "revers55 = " + HexUtil.toSpacedHex(revers55Data, iFieldLen));
        return revers55Data;
    }

    /**
     * Maps bits 5–4 of an IAD byte to a CID byte: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80 and 3
     * gives 0x20. Example: 0x20 & 0x30 = 0x20, and shifting right by 4 gives 2, so the result is
     * 0x80 (-128). The default case is never reached, because the masked value is always 0 to 3.
     */
    public byte toCidByte(byte data) {
        switch ((byte) ((data & 48) >> 4)) {
            case 0:
                return 0;
            case 1:
                return 64;
            case 2:
                return -128;
            case 3:
                return 32;
            default:
                return 0;
        }
    }
}
