package app.crypto;

/**
 * What the layer notes about the app and the last transaction, for its logs.
 */
public class CryptoHelper {
    public String sdkVersion = "";
    public String appVersion = "";
    public String appName = "";
    public String packageName = "";
    public String systemVersion = "";
    public String amount = "";
    public String timestamp = "";
    public String text = "";
    public String cardType = "";
    public String cardNumber = "";
    public String trackInfo = "";

    public void reset() {
        amount = "";
        timestamp = "";
        text = "";
        cardType = "";
        cardNumber = "";
        trackInfo = "";
    }

    public String getText() {
        return text;
    }

    public String getCardInfo() {
        return cardType + "##" + cardNumber + "##" + amount + "##" + timestamp;
    }

    public String toLogString() {
        return cardType + "##" + trackInfo + "##" + amount + "##" + timestamp;
    }

    @Override
    public String toString() {
        return appName + "##" + appVersion + "##" + packageName + "##" + systemVersion + "##" + sdkVersion;
    }
}
