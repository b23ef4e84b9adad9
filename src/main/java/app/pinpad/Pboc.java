/*
 * JavaScript control surface for card payment transactions, built on the shared PbocProcessor,
 * QpbocFlow, PaymentController2 and TerminalSettings singletons. startTransfer loads AIDs and
 * CAPKs when they are not yet initialised, copies the intent parameters into TerminalSettings and
 * its aidStore, registers the listener and starts card detection. Later steps advance the flow by
 * posting numbered messages to the PbocProcessor handler: application choice, amount, card info,
 * PIN, certificate and online result. Most of these steps first check terminalState.counter.
 * stopTransfer closes the card reader and releases the core, and the remaining methods pass
 * terminal parameters, TLV data and configuration straight to PosEmvCoreManager.
 */
package app.pinpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import callbacks.ListenerCallback;
import app.emv.BcdUtil;
import app.emv.DataUtil;
import app.emv.EmvConfig;
import app.emv.TerminalSettings;
import app.emv.TimeStamp;
import app.emv.qpboc.CallbackRegistry;
import app.emv.qpboc.PaymentController2;
import app.emv.qpboc.PbocProcessor;
import app.emv.qpboc.QpbocFlow;
import app.i18n.I18n;
import app.log.Logger;
import app.model.TransferParams;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

public class Pboc extends JsBridgeBase {

    /**
     * These fields hold process-wide singletons, so every Pboc instance drives the same
     * transaction state.
     */
    private PbocProcessor emvController
            = PbocProcessor.getInstance();

    private QpbocFlow readerController
            = QpbocFlow.getInstance();

    private PaymentController2 paymentController
            = PaymentController2.getInstance();

    private TerminalSettings terminalState
            = TerminalSettings.getInstance();

    /**
     * Set by startTransfer when the amount is missing, empty or not positive. While it is set,
     * setAmount posts message 3 to resume the flow. Nothing here clears it except the next
     * startTransfer.
     */
    private boolean amountPending = false;

    /**
     * Stays -1 until setLastErrCode is first called.
     */
    public int lastErrorCode = -1;

    public Pboc(Context paramContext) {
        Logger.logInfo(Pboc.class, "获取一次PBOC_SERVICE！！！");
        this.context = paramContext;
    }

    @JavascriptInterface
    private boolean writeAid(int paramInt, String paramString) {
        Logger.logInfo(Pboc.class, "writeAid() >> ");
        EmvConfig paramPBOCHandler = EmvConfig.getInstance();
        // Byte count is the hex length divided by two and rounded up, e.g. "9F06" gives 2 bytes
        // and a 5-character string gives 3.
        int i = paramString.length() / 2 + paramString.length() % 2;
        byte[] arrayOfByte = new byte[i];
        BcdUtil.hexToBytesInto(paramString.getBytes(), 0, paramString.length(), arrayOfByte, 0, false);
        String str = BcdUtil.bytesToHex(arrayOfByte, i);
        Logger.logInfo(Pboc.class, "AID[0]" + str);
        // True only when the configuration store returns 0 for the added record.
        return (paramPBOCHandler.addAid(arrayOfByte, i) == 0);
    }

    @JavascriptInterface
    private boolean writeCapk(int paramInt, String paramString) {
        Logger.logInfo(Pboc.class, "writeCapk() >> ");
        EmvConfig paramPBOCHandler = EmvConfig.getInstance();
        // Same rounding as writeAid: a 7-character hex string gives 4 bytes.
        int i = paramString.length() / 2 + paramString.length() % 2;
        byte[] arrayOfByte = new byte[i];
        BcdUtil.hexToBytesInto(paramString.getBytes(), 0, paramString.length(), arrayOfByte, 0, false);
        String str = BcdUtil.bytesToHex(arrayOfByte, i);
        Logger.logInfo(Pboc.class, "CAPK[0]" + str);
        // True only when addCapk returns 0.
        return (paramPBOCHandler.addCapk(arrayOfByte, i) == 0);
    }

    @JavascriptInterface
    public void DelAid() {
        // Removes every application entry from the EMV core in one call.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
    }

    @JavascriptInterface
    public void DelCapk() {
        // Removes every CA public key from the EMV core in one call.
        PosEmvCoreManager.getDefault().EmvDelAllCapk();
    }

    @JavascriptInterface
    public void cancelPinpad() throws Exception {
        // Always throws, whatever the flow state.
        throw new Exception(I18n.getInstance().localize("此接口暂不支持,请使用pinpad模块方法", "This interface is not supported, please use the pinpad module method"));
    }

    @JavascriptInterface
    public void comfirmPinpad(byte[] paramArrayOfByte) {
        try {
            Logger.logInfo(Pboc.class, "进入comfirmPinpad");
            int i = this.terminalState.counter;
            // Only counter values 259 and 260 are accepted; the error text describes any other
            // value as a non-chip card.
            if ((i != 259) && (i != 260)) {
                throw new Exception(I18n.getInstance().localize("非芯片卡不能走comfirmPinpad接口", "Non-chip card can not go to comfirmPinpad interface"));
            }
            // Reports an online PIN result of 0 to the core, then posts message 11 after a 100 ms
            // delay.
            PbocProcessor.emvManager.EmvSetOnlinePinResult(0);
            emvController.getHandler().sendEmptyMessageDelayed(11, 100L);
            return;
        } catch (Throwable t) {
            // Rethrows the original exception unchanged, so the JavaScript caller gets the
            // localized message even though no checked exception is declared.
            throw sneakyThrow(t);
        }
    }

    @JavascriptInterface
    public void confirmCardInfo() throws Exception {
        Logger.logInfo(Pboc.class, "confirmCardInfo");
        int i = this.terminalState.counter;
        if ((i != 259) && (i != 260)) {
            throw new Exception(I18n.getInstance().localize("非芯片卡不能走confirmCardInfo接口", "The non-chip card cannot walk the confirmCardInfo interface"));
        }
        // Message 5 lets the processor continue past the card-info step.
        emvController.getHandler().sendEmptyMessage(5);
    }

    @JavascriptInterface
    public void confirmCerInfo() {
        try {
            int i = this.terminalState.counter;
            if ((i != 259) && (i != 260)) {
                throw new Exception(I18n.getInstance().localize("非芯片卡不能走confirmCerInfo接口", "Non-chip card cannot walk the confirmCerInfo interface"));
            }
            // Reports a certificate result of 0, then posts message 11 at once, the same message
            // comfirmPinpad posts after a delay.
            PbocProcessor.emvManager.EmvSetCertVerifyResult(0);
            emvController.getHandler().sendEmptyMessage(11);
            return;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @JavascriptInterface
    public byte[] getEmvTlvData(int paramInt) {
        return PosEmvCoreManager.getDefault().EmvGetTlvData(paramInt);
    }

    @JavascriptInterface
    public int getLastErrorCode() {
        return this.lastErrorCode;
    }

    @JavascriptInterface
    public PosTermInfo getPosTermInfo() {
        return PosEmvCoreManager.getDefault().EmvGetTermInfo();
    }

    @JavascriptInterface
    public PosEmvParam getPosTermPara() {
        return PosEmvCoreManager.getDefault().EmvGetTermPara();
    }

    @JavascriptInterface
    public byte[] getScriptResult() {
        return PosEmvCoreManager.getDefault().EmvGetScriptResult();
    }

    @JavascriptInterface
    public void inputOnlineProcessResult(Intent paramIntent) throws Exception {
        Logger.logInfo(Pboc.class, "inputOnlineProcessResult");
        int i = this.terminalState.counter;
        if ((i != 259) && (i != 260)) {
            throw new Exception(I18n.getInstance().localize("非芯片卡不能走inputOnlineProcessResult接口", "The non-chip card cannot go to the inputOnlineProcessResult interface"));
        }
        // The intent is stored before message 9000 is posted, so the handler finds it when it
        // processes the message.
        this.emvController.setIntent(paramIntent);
        this.emvController.getHandler().sendEmptyMessage(9000);
    }

    @JavascriptInterface
    public int inputOnlineProcessResultSyn(Intent paramIntent1, Intent paramIntent2) throws Exception {
        int i = this.terminalState.counter;
        if ((i != 259) && (i != 260)) {
            throw new Exception(I18n.getInstance().localize("非芯片卡不能走inputOnlineProcessResultSyn接口", "The chip card cannot leave inputOnlineProcessResultSyn interface"));
        }
        // Synchronous variant: the first intent is stored and the second is processed on this
        // thread. Once the counter check passes, 0 is returned.
        this.emvController.setIntent(paramIntent1);
        this.emvController.processOnlineResult(paramIntent2);
        return 0;
    }

    @JavascriptInterface
    public int readEcBalance() {
        // The core's value is logged and returned unchanged.
        int result = PosEmvCoreManager.getDefault().EmvReadEcBalance();
        Logger.logInfo(Pboc.class, "读取电子现金余额:" + result);
        return result;
    }

    @JavascriptInterface
    public void refreshListener(ListenerCallback paramListenerCallback) {
        // Replaces the same shared listener that startTransfer sets, so it can redirect events
        // during a running transaction.
        CallbackRegistry.getInstance().setListener(paramListenerCallback);
    }

    @JavascriptInterface
    public void selectApplication(int paramInt) throws Exception {
        // Only 258 is rejected here; the error text ties it to magnetic stripe cards, which go
        // online directly.
        if (this.terminalState.counter == 258) {
            throw new Exception(I18n.getInstance().localize("磁条卡流程直接不需要走selectApplication接口，请直接联机", "The magnetic stripe card process does not need to take the selectApplication interface directly,Please go online"));
        }
        Logger.logInfo(Pboc.class, "selectApplication " + paramInt);
        // The JavaScript index is 1-based, so 1 selects entry 0 before message 2 is posted.
        this.emvController.setAppIndex(paramInt - 1);
        emvController.getHandler().sendEmptyMessage(2);
    }

    @JavascriptInterface
    public void setAmount(int paramLong) {
        // Decimal with no separator, e.g. 1500 is stored as "1500".
        String s = String.format("%d", paramLong);
        Logger.logInfo(Pboc.class, "设置进入的金额为 " + s);
        this.terminalState.aidStore.setAmount(s);
        // When startTransfer already had a positive amount, the value is only stored and no
        // message is posted.
        if (this.amountPending) {
            this.emvController.getHandler().sendEmptyMessage(3);
        }
    }

    @JavascriptInterface
    public void setLastErrCode(int paramInt) {
        // Both branches store paramInt, so the latest value always wins.
        if (this.lastErrorCode == -1) {
            this.lastErrorCode = paramInt;
        } else {
            this.lastErrorCode = paramInt;
        }
    }

    @JavascriptInterface
    public void setMerchantId(String paramString) {
        // Merchant and terminal identifiers are kept in capkStore of the shared settings.
        terminalState.capkStore.setMerchantId(paramString);
    }

    @JavascriptInterface
    public void setMerchantName(String paramString) {
        terminalState.capkStore.setMerchantName(paramString);
    }

    @JavascriptInterface
    public void setPosTermInfo(PosTermInfo paramPosTermInfo) {
        PosEmvCoreManager.getDefault().EmvSetTermInfo(paramPosTermInfo);
    }

    @JavascriptInterface
    public void setPosTermPara(PosEmvParam paramPosEmvParam) {
        PosEmvCoreManager.getDefault().EmvSetTermPara(paramPosEmvParam);
    }

    @JavascriptInterface
    public void setTerminalId(String paramString) {
        terminalState.capkStore.setTerminalId(paramString);
    }

    @SuppressLint({"NewApi"})
    @JavascriptInterface
    public void startTransfer(int paramInt, Intent paramIntent, ListenerCallback paramListenerCallback) {
        // Both arguments are checked before any shared state is touched.
        checkNotNull(paramIntent, "intent");
        checkNotNull(paramListenerCallback, "listener");
        // The AID and CAPK sets are written only when the settings report them as not yet loaded.
        if (!TerminalSettings.getInstance().isAidInit()) {
            EmvConfig.getInstance().writeAids();
        }
        if (!TerminalSettings.getInstance().isCapkInit()) {
            EmvConfig.getInstance().writeCapks();
        }
        // Paired with DataUtil.endTransaction in stopTransfer.
        DataUtil.startTransaction();
        TransferParams paramTransferParams2 = new TransferParams(paramIntent);
        long paramLong = paramTransferParams2.getAmount();
        Logger.logInfo(Pboc.class, ">>PBOC开始金额为 " + paramLong);
        // The helper is reset before the new amount and timestamp are set, so no value from an
        // earlier transaction carries over.
        TerminalSettings.getInstance().cryptoHelper.reset();
        TerminalSettings.getInstance().cryptoHelper.amount = new StringBuilder(String.valueOf(paramTransferParams2.getAmount())).toString();
        TerminalSettings.getInstance().cryptoHelper.timestamp = TimeStamp.now();
        TerminalSettings.getInstance().timeoutMinutes = paramTransferParams2.getTimeout();
        Logger.logInfo(Pboc.class, ">>寻卡超时时间为 " + TerminalSettings.getInstance().timeoutMinutes);
        // The QPBOC, designated-load and undesignated-load flags are stored in the enabled, busy
        // and pending fields of the settings.
        TerminalSettings.getInstance().enabled = paramTransferParams2.isQpbocSupported();
        Logger.logInfo(Pboc.class, ">>是否支持QPBOC为 " + TerminalSettings.getInstance().enabled);
        TerminalSettings.getInstance().busy = paramTransferParams2.isDesignatedLoad();
        Logger.logInfo(Pboc.class, ">>是否为指定账户圈存交易 " + TerminalSettings.getInstance().busy);
        TerminalSettings.getInstance().pending = paramTransferParams2.isUndesignatedLoad();
        Logger.logInfo(Pboc.class, ">>是否为非指定账户圈存交易 " + TerminalSettings.getInstance().pending);
        CallbackRegistry.getInstance().setListener(paramListenerCallback);
        this.readerController.setAppContext(this.terminalState);
        this.terminalState.aidStore.setTransType(paramInt);
        this.terminalState.aidStore.setAmount(String.valueOf(paramTransferParams2.getAmount()));
        this.terminalState.aidStore.setTransferParams(paramTransferParams2);
        boolean bool = paramTransferParams2.isEcSupported();
        Logger.logInfo(Pboc.class, ">>是否支持EC交易 " + bool);
        this.terminalState.aidStore.setEcSupported(paramTransferParams2.isEcSupported());
        String str = this.terminalState.aidStore.getAmount();
        Logger.logInfo(Pboc.class, "PBOC开始金额为 " + str);
        // For example, an amount of 0 gives "0", which parses to 0, so amountPending is true and
        // the flow waits for setAmount; 2500 leaves it false.
        if ((this.terminalState.aidStore.getAmount() == null) || this.terminalState.aidStore.getAmount().isEmpty() || (Long.parseLong(this.terminalState.aidStore.getAmount()) <= 0L)) {
            this.amountPending = true;
        } else {
            this.amountPending = false;
        }
        // The static detection flag is cleared and the card manager closed so that detection
        // starts from a closed reader.
        PaymentController2.cardDetected = false;
        PosCardManager.getDefault().close();
        this.paymentController.startCardDetect();
    }

    @JavascriptInterface
    public void stopTransfer() {
        Logger.logInfo(Pboc.class, "stopTransfer");
        // The reader is closed, the core released and the transaction ended, in that order.
        PosCardManager.getDefault().close();
        this.paymentController.releaseEmvCore();
        DataUtil.endTransaction();
    }

    @JavascriptInterface
    public boolean updateAID(int index, String AID) {

        // Converts the hex string and adds it as one AID record.
        return writeAid(index, AID);

    }

    @JavascriptInterface
    public boolean updateRID(int index, String RID) {

        // The RID string is treated as a complete CAPK record and added through writeCapk.
        return writeCapk(index, RID);

    }

    @JavascriptInterface
    public void setAmount(Long paramLong) {
        // Boxed overload with the same behaviour as the int version.
        String s = String.format("%d", paramLong);
        Logger.logInfo(Pboc.class, "设置进入的金额为 " + s);
        this.terminalState.aidStore.setAmount(s);
        if (this.amountPending) {
            this.emvController.getHandler().sendEmptyMessage(3);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites, so the original exception object is
        // thrown as-is and no value is ever returned.
        throw (T) thrown;
    }
}
