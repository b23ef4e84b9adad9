/*
 * Turns positioned PDF items into the ordered list of Strings and Bitmaps that
 * EpsonDataCreator.createData prints, laying text on a grid of charsPerRow columns. Items are
 * sorted top to bottom, then left to right, and the horizontal extent x0..x1 of all non-image
 * items is measured. Each item is written into a char row, which is flushed to a StringBuffer when
 * y grows, when text wraps, or when new text would overlap text already placed. Accumulated lines
 * become one String whenever an image is met and at the end. x0 and x1 are only ever widened, so
 * they carry over between calls on one instance.
 */
package cz.calnora.elio.vrpdriver;

import cz.calnora.epson.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PdfConverter {

    /**
     * y of the previous item; difLines compares against it and moves it forward.
     */
    private float yCurr;
    private float x0 = Float.MAX_VALUE;
    private float x1 = Float.MIN_VALUE;

    public PdfConverter() {
    }

    /**
     * Items starting exactly at x0 go from column 0, items with equal margins are centred, and the
     * rest are right-aligned by scaling their right edge onto the grid.
     */
    public  List<Object> createObjects(List<PdfExtractor.ItemInfo> items, final int charsPerRow)
    {
        List<Object> itemsOut = new ArrayList<>();
        StringBuffer sbRow = new StringBuffer();

        orderItems(items);

        //zjisti velikosti
        for(PdfExtractor.ItemInfo item : items) {

            if (item.image == null) {
                System.out.println("" + item.x + "" + item.y + "" + item.width+ " text="+ item.text );
                if (item.x < x0) x0 = item.x;
                if (item.x + item.width > x1) x1 = item.x + item.width;
            }
        }

        // The extents loop has already run; this check only guards items.get(0).
        if (items.isEmpty()) return itemsOut;
        yCurr = items.get(0).y; //prvni hodnota

        // Unused slots hold 0; appendLine turns them into spaces.
        char[] row = new char[charsPerRow]; // 0 == empty position
        for (PdfExtractor.ItemInfo item : items) {



            // After sorting, y never decreases, so any positive difference starts a new row, while
            // items on the same y share one row.
            if (difLines(item)>0) {  //je nejaky rozdil v Y= nova radka
                appendLine(sbRow, row);
                printEmptyLine(row);
            }

            if (item.image!=null) {
                // Pending lines are emitted as one String before the image, so output order
                // follows page order.
                if (sbRow.length() > 0) {
                    itemsOut.add(sbRow.toString());
                    sbRow.delete(0, sbRow.length());
                }
                item.image = Utils.normalizeImage(item.image,3);
                itemsOut.add(item.image); //tady je hodit obrazek
            }
            else { //textove polozky
                if (item.text==null) { //oddelovac
                    printDivider(row);
                }
                else if (isLeft(item)) {
                    // Writes from column 0. When text reaches charsPerRow, the row is flushed and
                    // x drops by charsPerRow so writing continues at column 0. For example, 40
                    // chars in 32 columns fill one row and columns 0..7 of the next.
                    int x = 0;
                    for (int i = 0; i<item.text.length(); i++) {
                        if(x+i==charsPerRow) {
                            appendLine(sbRow, row);
                            x = x - charsPerRow;
                            printEmptyLine(row);
                        }
                        row[x+i]= item.text.charAt(i);
                    }
                }
                else if (isCenter(item)) {
                    // Centre start: "TOTAL" in 32 columns starts at (32-5)/2 = 13. The check
                    // covers columns 12..17, including the space before the text, and any clash
                    // flushes the row first.
                    int x = (charsPerRow - item.text.length())/2;
                    if (x<0) x= 0;
                    int len = item.text.length();
                    if (len > charsPerRow) len = charsPerRow;
                    //zkontroluj, jestli se do A vleze (vcetne znaku pred textem)
                    for (int i = x > 0 ? -1 : 0; i<len; i++) {
                        if (row[x+i]!=0) { //pokud by se joy vesel do radky A, tisknu jinde
                            appendLine(sbRow, row);
                            printEmptyLine(row);
                            break;
                        }
                    }
                    for (int i = 0; i<item.text.length(); i++) {
                        if (x+i==charsPerRow) {
                            appendLine(sbRow, row);
                            x = x - charsPerRow;
                            printEmptyLine(row);
                        }
                        row[x+i]= item.text.charAt(i);
                    }
                } else {  //text k pravemu okraji
                    checkPrice(item);
                    // Page units per column: with x0=0, x1=320 and 32 columns, each column is 10
                    // units. An item ending at 320 with "12.50" starts at round(32)-5 = 27 and
                    // fills columns 27..31. A negative start, from text longer than its span, is
                    // shifted up by charsPerRow.
                    float difItem = x1-x0;
                    float difLine = difItem / charsPerRow;
                    int x = Math.round((item.x+item.width-x0)/difLine) - item.text.length(); //subtract text length
                    if (x<0) x= x+charsPerRow;
                    int len = charsPerRow - x;
                    if (len > item.text.length()) len = item.text.length();
                    //zkontroluj, jestli se do A vleze (vcetne znaku pred textem)
                    for (int i = x > 0 ? -1 : 0; i<len; i++) {
                        if (row[x+i]!=0) { //pokud by se joy vesel do radky A, tisknu jinde
                            appendLine(sbRow, row);
                            printEmptyLine(row);
                            break;
                        }
                    }
                    for (int i = 0; i<item.text.length(); i++) {
                        if (x+i==charsPerRow) {
                            appendLine(sbRow, row);
                            x = x - charsPerRow;
                            printEmptyLine(row);
                        }
                        row[x+i]= item.text.charAt(i);
                    }
                }
            }
        }

        appendLine(sbRow, row);
        if (sbRow.length() > 0) {
            itemsOut.add(sbRow.toString());
            sbRow.delete(0, sbRow.length());
        }

        return itemsOut;

    }

    /**
     * Centred when the truncated left and right margins match; x0=0, x1=320 and an item at x=100
     * with width 120 give 100 and 100.
     */
    private boolean isCenter(PdfExtractor.ItemInfo item) {
        return ((int) (item.x - x0)) == ((int) (x1 - item.x - item.width));
    }

    /**
     * Exact float equality with the leftmost text start.
     */
    private boolean isLeft(PdfExtractor.ItemInfo item) {
        return item.x == x0;
    }

    /**
     * Moves yCurr as a side effect, so it must be called exactly once per item in sorted order.
     */
    private float difLines(PdfExtractor.ItemInfo item) {
        float rslt = item.y - yCurr;
        yCurr = item.y;
        return rslt;
    }

    private void checkPrice(PdfExtractor.ItemInfo item) {
        if ((item.text.endsWith(""))) {
            item.text=item.text.substring(0,item.text.length()-2) + "";
        }
    }

    /**
     * Overwrites the whole row with dashes, including any text already placed on it.
     */
    private void printDivider(char [] row) {
        for (int i = 0; i<row.length; i++) {
            row[i]='-';
        }
    }

    private void printEmptyLine(char [] row) {
        for (int i = 0; i<row.length; i++) {
            row[i]=0;
        }
    }


    /**
     * Mutates row by turning empty slots into spaces, so callers clear it afterwards with
     * printEmptyLine. A row with no text yields a bare newline.
     */
    private void appendLine(StringBuffer sbRow, char[] row) {
        for (int i = 0; i<row.length; i++) {
            if (row[i]==0) row[i]=' ';
        }

        String s = new String(row);
        System.out.println("|" + s + "|");

        sbRow.append(trimRight(s));
        sbRow.append("\n");

    }

    //oddeleni z prava
    private String trimRight(String value) {
        // Strips every trailing character up to and including space, which covers control
        // characters too.
        int len = value.length();

        while ((0 < len) && (value.charAt(len - 1) <= (char) ' ')) {
            len--;
        }
        return (len < value.length()) ? value.substring(0, len) : value;
    }

    /**
     * Moves text items that sit just below an image: left edge within 16 units of the image's, top
     * within 8 units under its bottom. Their y becomes one unit below the image's top, so they
     * sort directly after it. The sort is ascending by y, then ascending by x.
     */
    private void orderItems(List<PdfExtractor.ItemInfo> items) {
        for (PdfExtractor.ItemInfo item : items) {
            if (item.image != null) {
                float xx = item.x;
                float yy = item.y + item.height;
                for (PdfExtractor.ItemInfo b : items) {
                    if (b.text !=null && (b.x + 16 > xx && b.x - 16 < xx && b.y > yy && b.y - 8 < yy)) {
                        b.y = item.y + 1;
                    }
                }

            }

        }
        Collections.sort(items, new Comparator<PdfExtractor.ItemInfo>() {
            public int compare(PdfExtractor.ItemInfo o1, PdfExtractor.ItemInfo o2) {
                int rslt = (int) Math.signum(o2.y - o1.y);
                return rslt != 0? -rslt : -(int) Math.signum(o2.x - o1.x);
            }
        });

        return;
    }

}
