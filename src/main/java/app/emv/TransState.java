package app.emv;

/**
 * The state of the card transaction in progress, read and written by the EMV flows.
 */
public class TransState {

    /** Which card readers the transaction uses. */
    public static class CardConfig {
        public boolean magCardUsed;
        public boolean icCardUsed;
        public boolean rfCardUsed;

        public boolean isMagCardUsed() { return magCardUsed; }
        public boolean isICCardUsed() { return icCardUsed; }
        public boolean isRFCardUsed() { return rfCardUsed; }
    }

    private int transType;
    private int status;
    private int nextStep;
    private int resultCode;
    private int icRetCode;
    private int onlineState;
    private int inputMode;
    private int cardEntry;
    private int readMode;
    private String amount;
    private String balance;
    private String cardOrg;
    private String message;
    private String icResult;
    private String pan;
    private String cardNo;
    private String cardSeq;
    private String cardSeqNo;
    private String expiry;
    private String expDate;
    private String tvr;
    private String tsi;
    private String f39RetCode;
    private String transResult;
    private String pinPrompt;
    private String scriptHead;
    private byte[] track2;
    private byte[] scriptResult;
    private byte[] issuerScript;
    private java.util.List<String> cardLogs;
    private app.model.TransferParams transferParams;
    private boolean offline;
    private boolean fallback;
    private boolean forceOnline;
    private boolean bEcBusiness;
    private boolean ecSupported;
    private boolean iccStarted;
    private boolean revoke;
    private boolean bTransfer;
    private boolean cashCollection;
    private boolean ecEnabled;
    private boolean bNeedAmt;
    private boolean eCash;
    private boolean transAttrSet;
    private final CardConfig cardConfig = new CardConfig();

    public int getTransType() { return transType; }
    public void setTransType(int v) { transType = v; }
    public int getStatus() { return status; }
    public void setStatus(int v) { status = v; }
    public int getNextStep() { return nextStep; }
    public void setNextStep(int v) { nextStep = v; }
    public int getResultCode() { return resultCode; }
    public void setResultCode(int v) { resultCode = v; }
    public int getIcRetCode() { return icRetCode; }
    public void setIcRetCode(int v) { icRetCode = v; }
    public int getOnlineState() { return onlineState; }
    public void setOnlineState(int v) { onlineState = v; }
    public int getInputMode() { return inputMode; }
    public void setInputMode(int v) { inputMode = v; }
    public int getCardEntry() { return cardEntry; }
    public void setCardEntry(int v) { cardEntry = v; }
    public int getReadMode() { return readMode; }
    public void setReadMode(int v) { readMode = v; }
    public String getAmount() { return amount; }
    public void setAmount(String v) { amount = v; }
    public String getBalance() { return balance; }
    public void setBalance(String v) { balance = v; }
    public String getCardOrg() { return cardOrg; }
    public void setCardOrg(String v) { cardOrg = v; }
    public String getMessage() { return message; }
    public void setMessage(String v) { message = v; }
    public String getIcResult() { return icResult; }
    public void setIcResult(String v) { icResult = v; }
    public String getPan() { return pan; }
    public void setPan(String v) { pan = v; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String v) { cardNo = v; }
    public String getCardSeq() { return cardSeq; }
    public void setCardSeq(String v) { cardSeq = v; }
    public String getCardSeqNo() { return cardSeqNo; }
    public void setCardSeqNo(String v) { cardSeqNo = v; }
    public String getExpiry() { return expiry; }
    public void setExpiry(String v) { expiry = v; }
    public String getExpDate() { return expDate; }
    public void setExpDate(String v) { expDate = v; }
    public String getTvr() { return tvr; }
    public void setTvr(String v) { tvr = v; }
    public String getTsi() { return tsi; }
    public void setTsi(String v) { tsi = v; }
    public String getF39RetCode() { return f39RetCode; }
    public void setF39RetCode(String v) { f39RetCode = v; }
    public String getTransResult() { return transResult; }
    public void setTransResult(String v) { transResult = v; }
    public String getPinPrompt() { return pinPrompt; }
    public void setPinPrompt(String v) { pinPrompt = v; }
    public String getScriptHead() { return scriptHead; }
    public void setScriptHead(String v) { scriptHead = v; }
    public byte[] getTrack2() { return track2; }
    public void setTrack2(byte[] v) { track2 = v; }
    public byte[] getScriptResult() { return scriptResult; }
    public void setScriptResult(byte[] v) { scriptResult = v; }
    public byte[] getIssuerScript() { return issuerScript; }
    public void setIssuerScript(byte[] v) { issuerScript = v; }
    public java.util.List<String> getCardLogs() { return cardLogs; }
    public void setCardLogs(java.util.List<String> v) { cardLogs = v; }
    public app.model.TransferParams getTransferParams() { return transferParams; }
    public void setTransferParams(app.model.TransferParams v) { transferParams = v; }
    public boolean isOffline() { return offline; }
    public void setOffline(boolean v) { offline = v; }
    public boolean isFallback() { return fallback; }
    public void setFallback(boolean v) { fallback = v; }
    public boolean isForceOnline() { return forceOnline; }
    public void setForceOnline(boolean v) { forceOnline = v; }
    public boolean isbEcBusiness() { return bEcBusiness; }
    public void setbEcBusiness(boolean v) { bEcBusiness = v; }
    public boolean isEcSupported() { return ecSupported; }
    public void setEcSupported(boolean v) { ecSupported = v; }
    public boolean isIccStarted() { return iccStarted; }
    public void setIccStarted(boolean v) { iccStarted = v; }
    public boolean isRevoke() { return revoke; }
    public void setRevoke(boolean v) { revoke = v; }
    public boolean isbTransfer() { return bTransfer; }
    public void setbTransfer(boolean v) { bTransfer = v; }
    public boolean isCashCollection() { return cashCollection; }
    public void setCashCollection(boolean v) { cashCollection = v; }
    public boolean isEcEnabled() { return ecEnabled; }
    public void setEcEnabled(boolean v) { ecEnabled = v; }
    public boolean isbNeedAmt() { return bNeedAmt; }
    public void setbNeedAmt(boolean v) { bNeedAmt = v; }
    public boolean isECash() { return eCash; }
    public void setECash(boolean v) { eCash = v; }
    public boolean isTransAttrSet() { return transAttrSet; }
    public void setTransAttrSet(boolean v) { transAttrSet = v; }

    public CardConfig getCardConfig() { return cardConfig; }

    /** Offline approval is possible unless the transaction must go online. */
    public boolean allowOffline() { return !forceOnline; }

    /** The card number the PIN entry logs. */
    public String getPinpadMode() { return pan; }
}
