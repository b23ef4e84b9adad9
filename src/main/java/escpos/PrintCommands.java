/*
 * Builds printer byte streams by writing parameters into the shared EscPosCommands templates, then
 * copying those templates and the payload into one array through ByteArrays.concat. Because concat
 * copies, a returned array keeps its bytes even after a later call rewrites the templates. The
 * three print methods differ only in where the payload comes from and in which commands come
 * before it.
 */
package escpos;

import java.io.UnsupportedEncodingException;

public class PrintCommands {

    public static byte[] printText(String text, String encoding, int codePage, int widthTimes, int heightTimes, int font) {
        // The code page must fit the single parameter byte, so a value outside 0 to 255, or a null
        // or empty text, gives null instead of a command stream.
        if (codePage < 0 || codePage > 255 || text == null || "".equals(text) || text.length() < 1) {
            return null;
        }
        byte[] sourceData = null;
        try {
            sourceData = text.getBytes(encoding);
        }catch (UnsupportedEncodingException e) {
            return null;
        }
        // widthTimes and heightTimes index these four-entry tables, so each must be 0 to 3 or the
        // lookup throws; width fills the high nibble and height the low one, so width 1 and height
        // 2 give 0x12.
        byte[] widthTimesBytes = {0x00, 0x10, 0x20, 0x30};
        byte[] heightTimesBytes = {0x00, 0x01, 0x02, 0x03};
        EscPosCommands.CHAR_SIZE[2] = (byte)(widthTimesBytes[widthTimes] + heightTimesBytes[heightTimes]);
        byte[] charSize = (widthTimes == 0 && heightTimes == 0) ? new byte[0] : EscPosCommands.CHAR_SIZE;
        // The font number is shifted left two bits into the style byte, so font 1 gives 4.
        EscPosCommands.FONT_STYLE[2] = (byte)(font << 2);
        EscPosCommands.CODE_PAGE[2] = (byte)codePage;
        EscPosCommands.FONT[2] = (byte)font;
        byte[] printData = null;
        // Only code page 0 gets ENABLE_CHINESE, placed between the style and font commands.
        if (codePage == 0) {
            printData = ByteArrays.concat(new byte[][]{EscPosCommands.CANCEL_CHINESE, EscPosCommands.CODE_PAGE,
                    EscPosCommands.FONT_STYLE, EscPosCommands.ENABLE_CHINESE, EscPosCommands.FONT, charSize, sourceData});
        } else {
            printData = ByteArrays.concat(new byte[][]{EscPosCommands.CANCEL_CHINESE, EscPosCommands.CODE_PAGE,
                    EscPosCommands.FONT_STYLE, EscPosCommands.FONT, charSize, sourceData});
        }
        return printData;
    }

    /**
     * Sends the same command sequence as printText, but takes bytes that are already encoded, so
     * no charset lookup can fail here.
     */
    public static byte[] printBytes(byte[] sourceData, int codePage, int widthTimes, int heightTimes, int font) {
        if (codePage < 0 || codePage > 255 || sourceData == null || sourceData.length < 1) {
            return null;
        }
        byte[] widthTimesBytes = {0x00, 0x10, 0x20, 0x30};
        byte[] heightTimesBytes = {0x00, 0x01, 0x02, 0x03};
        EscPosCommands.CHAR_SIZE[2] = (byte)(widthTimesBytes[widthTimes] + heightTimesBytes[heightTimes]);
        byte[] charSize = (widthTimes == 0 && heightTimes == 0) ? new byte[0] : EscPosCommands.CHAR_SIZE;
        EscPosCommands.FONT_STYLE[2] = (byte)(font << 2);
        EscPosCommands.CODE_PAGE[2] = (byte)codePage;
        EscPosCommands.FONT[2] = (byte)font;
        byte[] printData = null;
        if (codePage == 0) {
            printData = ByteArrays.concat(new byte[][]{EscPosCommands.CANCEL_CHINESE, EscPosCommands.CODE_PAGE,
                    EscPosCommands.FONT_STYLE, EscPosCommands.ENABLE_CHINESE, EscPosCommands.FONT, charSize, sourceData});
        } else {
            printData = ByteArrays.concat(new byte[][]{EscPosCommands.CANCEL_CHINESE, EscPosCommands.CODE_PAGE,
                    EscPosCommands.FONT_STYLE, EscPosCommands.FONT, charSize, sourceData});
        }
        return printData;
    }

    /**
     * Differs from printText only for code page 0, which sends neither CODE_PAGE nor
     * ENABLE_CHINESE, only the cancel, style and font commands (and, when enlarged, the size command)
     * before the text.
     */
    public static byte[] printTextPlain(String text, String encoding, int codePage, int widthTimes, int heightTimes, int font) {
        if (codePage < 0 || codePage > 255 || text == null || "".equals(text) || text.length() < 1) {
            return null;
        }
        byte[] sourceData = null;
        try {
            sourceData = text.getBytes(encoding);
        }catch (UnsupportedEncodingException e) {
            return null;
        }
        byte[] widthTimesBytes = {0x00, 0x10, 0x20, 0x30};
        byte[] heightTimesBytes = {0x00, 0x01, 0x02, 0x03};
        EscPosCommands.CHAR_SIZE[2] = (byte)(widthTimesBytes[widthTimes] + heightTimesBytes[heightTimes]);
        byte[] charSize = (widthTimes == 0 && heightTimes == 0) ? new byte[0] : EscPosCommands.CHAR_SIZE;
        EscPosCommands.FONT_STYLE[2] = (byte)(font << 2);
        EscPosCommands.CODE_PAGE[2] = (byte)codePage;
        EscPosCommands.FONT[2] = (byte)font;
        byte[] printData = null;
        if (codePage == 0) {
            printData = ByteArrays.concat(new byte[][]{EscPosCommands.CANCEL_CHINESE,
                    EscPosCommands.FONT_STYLE, EscPosCommands.FONT, charSize, sourceData});
        } else {
            printData = ByteArrays.concat(new byte[][]{EscPosCommands.CANCEL_CHINESE, EscPosCommands.CODE_PAGE,
                    EscPosCommands.FONT_STYLE, EscPosCommands.FONT, charSize, sourceData});
        }
        return printData;
    }

    /**
     * Spacing outside the one-byte range 0 to 255 gives null; otherwise the result is a copy of
     * the updated LINE_SPACING template.
     */
    public static byte[] setLineSpacing(int lineSpacing) {
        if (lineSpacing < 0 | lineSpacing > 255) {
            return null;
        }
        EscPosCommands.LINE_SPACING[2] = (byte)lineSpacing;
        byte[] printData = ByteArrays.concat(new byte[][]{EscPosCommands.LINE_SPACING});
        return printData;
    }

    /**
     * Returns a fresh copy, so changing the result does not alter the shared INIT template.
     */
    public static byte[] init( ) {
        byte[] printData = ByteArrays.concat(new byte[][]{EscPosCommands.INIT});
        return printData;
    }

}
