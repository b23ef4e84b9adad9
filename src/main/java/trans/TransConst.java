package trans;

/** Constants of the card transaction. */
public class TransConst {
    /** Card entry: contact chip. */
    public static final int ICC = 1;
    /** Card entry: contactless. */
    public static final int PICC = 2;
    /** The amount a cash load transaction uses, in cents. */
    public static String cashAmount = "0";
}
