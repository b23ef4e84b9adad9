/*
 * Byte templates for printer control sequences; the three-byte ones end in a parameter byte that
 * PrintCommands overwrites in place, so they are shared mutable state.
 */
package escpos;

public class EscPosCommands {

    // ESC @
    public static byte[] INIT = {27, 64};

    // ESC ! n
    public static byte[] FONT_STYLE = {27, 33, 0};

    // GS ! n
    public static byte[] CHAR_SIZE = {29, 33, 0};

    // ESC M n
    public static byte[] FONT = {27, 77, 0};

    // FS .
    public static byte[] CANCEL_CHINESE = {28, 46};

    // FS &
    public static byte[] ENABLE_CHINESE = {28, 38};

    // ESC t n
    public static byte[] CODE_PAGE = {27, 116, 0};

    // ESC 3 n
    public static byte[] LINE_SPACING = {27, 51, 0};

}
