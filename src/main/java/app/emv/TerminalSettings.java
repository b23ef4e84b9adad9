package app.emv;

import android.content.Context;

import app.crypto.CryptoHelper;

/**
 * The device layer's shared state: the context, the settings of the current transfer, the
 * transaction state (aidStore) and the tag values gathered during it (aidParams, capkParams).
 */
public class TerminalSettings {

    /** One tag value gathered during a transaction. */
    public static class TagValue {
        public boolean present;
        public byte[] value;
        public int length;
    }

    public static class CardInfo {
        public String cardNo;

        public String getInfo() {
            return cardNo;
        }
    }

    public static class MerchantStore {
        private String terminalId;
        private String merchantId;
        private String merchantName;

        public void setTerminalId(String id) { terminalId = id; }
        public String getTerminalId() { return terminalId; }
        public void setMerchantId(String id) { merchantId = id; }
        public String getMerchantId() { return merchantId; }
        public void setMerchantName(String name) { merchantName = name; }
        public String getMerchantName() { return merchantName; }
    }

    public static class PinpadState {
        private boolean active;
        private String reason;

        public boolean isActive() { return active; }
        public void setActive(boolean a) { active = a; }
        public void setReason(String r) { reason = r; }
        public String getReason() { return reason; }
    }

    private static TerminalSettings instance;

    public Context context;
    public int retryCount;
    public int timeoutMinutes;
    public long timeoutSeconds;
    public boolean enabled;
    public boolean busy;
    public boolean pending;
    public String lastMessage;
    public int counter;
    public TagValue[] aidParams = newTags();
    public TagValue[] capkParams = newTags();
    public CryptoHelper cryptoHelper = new CryptoHelper();
    public CardInfo cardInfo = new CardInfo();
    public MerchantStore capkStore = new MerchantStore();
    public PinpadState pinpadStore = new PinpadState();
    public TransState aidStore = new TransState();
    private boolean aidInit;
    private boolean capkInit;
    private int pinpadMode = 1;

    private static TagValue[] newTags() {
        TagValue[] t = new TagValue[256];
        for (int i = 0; i < t.length; i++) {
            t[i] = new TagValue();
        }
        return t;
    }

    public static TerminalSettings getInstance() {
        if (instance == null) {
            instance = new TerminalSettings();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean isAidInit() { return aidInit; }
    public void setAidInit(boolean b) { aidInit = b; }
    public boolean isCapkInit() { return capkInit; }
    public void setCapkInit(boolean b) { capkInit = b; }
    public int getPinpadMode() { return pinpadMode; }
    public void setPinpadMode(int m) { pinpadMode = m; }
}
