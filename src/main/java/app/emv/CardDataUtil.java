package app.emv;

/**
 * Card data from track 2 (ASCII digits, the separator '=' or 'D'): card number, expiry date, service
 * code, and the masked card number.
 */
public class CardDataUtil {

    private static int separator(byte[] track, int len) {
        for (int i = 0; i < len && i < track.length; i++) {
            if (track[i] == '=' || track[i] == 'D' || track[i] == 'd') {
                return i;
            }
        }
        return -1;
    }

    /** The characters before the separator (all of them when there is none). */
    public static String readUntilDelimiter(byte[] track, int len) {
        int s = separator(track, len);
        return new String(track, 0, s < 0 ? Math.min(len, track.length) : s);
    }

    public static String getCardNo(byte[] track, int len) {
        return readUntilDelimiter(track, len);
    }

    /** The four digits (YYMM) after the separator. */
    public static String extractCardField(byte[] track) {
        int s = separator(track, track.length);
        if (s < 0 || s + 5 > track.length) {
            return null;
        }
        return new String(track, s + 1, 4);
    }

    public static String getExpiryDate(byte[] track) {
        return extractCardField(track);
    }

    /** The three digits after the expiry date. */
    public static String getServiceCode(byte[] track) {
        int s = separator(track, track.length);
        if (s < 0 || s + 8 > track.length) {
            return null;
        }
        return new String(track, s + 5, 3);
    }

    /** The card number with all but the first six and last four digits shown as '*'; `mask` false gives it whole. */
    public static String maskCardNo(String cardNo, boolean mask) {
        if (cardNo == null || !mask || cardNo.length() <= 10) {
            return cardNo;
        }
        StringBuilder b = new StringBuilder(cardNo.substring(0, 6));
        for (int i = 6; i < cardNo.length() - 4; i++) {
            b.append('*');
        }
        return b.append(cardNo.substring(cardNo.length() - 4)).toString();
    }
}
