/*
 * Renders positioned PDF items as fixed-width text rows of pNumCols characters and returns String
 * blocks interleaved with image objects. layout first calls prepareItems, which moves captions
 * lying below an image's left edge onto the image's row and sorts all items top to bottom, then
 * left to right. It then takes the horizontal extent of non-image items, walks the items in order,
 * and flushes the char row whenever y increases. Each text is placed left aligned, centered or
 * right aligned by its scaled right edge. minX, maxX and lastY are instance state, and the extent
 * is never reset between layout calls.
 */
package pdftext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cz.calnora.epson.Utils;

public class TextGridLayout {
    /**
     * minX and maxX bound the non-image items seen by layout; lastY is the y of the previous item
     * walked.
     */
    private float minX, maxX, lastY;
    {
        minX = Float.MAX_VALUE;
        maxX = Float.MIN_VALUE;
    }

    /**
     * Empty cells hold NUL, so they are turned into spaces before the row is built. The row is
     * then trimmed at the end and appended with a newline.
     */
    private void flushRow(StringBuffer sb, char[] row) {
        for (int i = 0;i < row.length;i++) if (row[i] == 0) row[i] = ' ';
        String str = new String(row);
        System.out.println("|"+str+"|");
        sb.append(trimTrailing(str));
        sb.append("\n");
    }

    /**
     * Joins a trailing " €" onto the amount, so "12,50 €" becomes "12,50€", one column shorter.
     */
    private void fixEuroSuffix(PdfTextExtractor.ItemInfo item) {
        if (item.text.endsWith(" €")) {
            item.text = item.text.substring(0, item.text.length() - 2)+"€";
        }
    }

    /**
     * Must be called exactly once per item, in order, because it records curr.y as the new lastY.
     * For example, a previous y of 120.5 and a current y of 134 return 13.5, which starts a new
     * row.
     */
    private float verticalGap(PdfTextExtractor.ItemInfo curr) {
        final float oldY = lastY;
        lastY = curr.y;
        return curr.y - oldY;
    }

    /**
     * Compares the left and right margins after truncating each to int. With minX 20, maxX 300, x
     * 100 and width 120, both margins are 80, so the item counts as centered.
     */
    private boolean isCentered(PdfTextExtractor.ItemInfo item) {
        float diffStart = item.x - minX;
        float diffEnd = maxX - item.x - item.width;
        return (int)diffStart == (int)diffEnd;
    }

    /**
     * Exact float equality, so only items starting precisely at the leftmost x count.
     */
    private boolean isLeftAligned(PdfTextExtractor.ItemInfo item) {
        return item.x == minX;
    }

    /**
     * Mutates y on text items and sorts the caller's list in place.
     */
    private void prepareItems(List<PdfTextExtractor.ItemInfo> itemInfos) {
        // text lying just below an image's left part is moved onto the image's row
        for (PdfTextExtractor.ItemInfo item : itemInfos) {
            if (item.image == null) continue;
            float imageX0 = item.x;
            float imageY0 = item.y + item.height;
            for (PdfTextExtractor.ItemInfo it : itemInfos) {
                float th = it.height;
                if (it.text == null) continue;
                // Accepts text whose x lies between 4.2 text heights left of the image's left edge
                // and one text height right of it.
                if (it.x + 4.2*th > imageX0 && it.x - th < imageX0) {
                    // The text must start below the image's bottom edge by less than 2.1 of its
                    // own heights.
                    if (it.y > imageY0 && it.y - 2.1*th < imageY0) {
                        // Placed one unit below the image's top, so after sorting it follows the
                        // image. For example, an image at y 100 with height 50, and text of height
                        // 10 at y 160: 160 > 150 and 139 < 150, so the text's y becomes 101.
                        it.y = item.y+1;
                    }
                }
            }
        }

        // Ascending y, then ascending x. Items equal in both compare as equal.
        Collections.sort(itemInfos, new Comparator<PdfTextExtractor.ItemInfo>() {
            @Override
            public int compare(PdfTextExtractor.ItemInfo pLhs, PdfTextExtractor.ItemInfo pRhs) {
                int y = (int)Math.signum(pRhs.y - pLhs.y);
                if (y != 0) return -y;
                return -(int)Math.signum(pRhs.x - pLhs.x);
            }
        });
    }

    private void fillDashes(char[] row) {
        Arrays.fill(row, '-');
    }

    private void clearRow(char[] row) {
        Arrays.fill(row, '\0');
    }

    /**
     * Strips every trailing char at or below a space, including leftover NULs. For example, "ab  "
     * becomes "ab", and the same string is returned when nothing is trimmed.
     */
    private String trimTrailing(String pStr) {
        int len = pStr.length();
        int st = len;
        char[] val = pStr.toCharArray();

        while ((st > 0) && (val[st - 1] <= ' ')) {
            st--;
        }
        return st < len ? pStr.substring(0, st) : pStr;
    }

    public List<Object> layout(List<PdfTextExtractor.ItemInfo> itemInfos, int pNumCols) {
        /*
             Input is a list of text items with absolute positions.
             Rows are still not separated, there is only size info for each item.
         */
        List<Object> out = new ArrayList<Object>();
        StringBuffer strbuf = new StringBuffer();

        prepareItems(itemInfos);

        // Images are left out of the extent, but line items with width 0 still count.
        for (PdfTextExtractor.ItemInfo item : itemInfos) {
            if (item.image != null) continue;
            System.out.println("x="+item.x+" y="+item.y+" w="+item.width+" text="+item.text);
            if (item.x < minX) {
                minX = item.x;
            }
            if (item.x + item.width > maxX) {
                maxX = item.x + item.width;
            }
        }
        // An empty list yields an empty result.
        if (itemInfos.isEmpty()) return out;
        // Seeding lastY with the first item's y stops the first item from flushing an empty row.
        lastY = itemInfos.get(0).y;
        char[] row = new char[pNumCols];
        for (PdfTextExtractor.ItemInfo item : itemInfos) {
            if (verticalGap(item) > 0) {
                flushRow(strbuf, row);
                clearRow(row);
            }
            // Pending text is emitted as its own string before the image, so text and images stay
            // in document order.
            if (item.image != null) {
                if (strbuf.length() > 0) {
                    out.add(strbuf.toString());
                    strbuf.delete(0, strbuf.length());
                }
                item.image = Utils.normalizeImage(item.image, 3);
                out.add(item.image);
                continue;
            }
            // A line item overwrites the whole row with dashes; later text on the same y writes
            // over them.
            if (item.text == null) {
                fillDashes(row);
                continue;
            }

            if (isLeftAligned(item)) {
                int st = 0;
                for (int i = 0;i < item.text.length();i++) {
                    // Wraps at the row end: with pNumCols 10 and a 14-char text, chars 0-9 fill
                    // the row, and at i = 10 st becomes -10, so char 10 lands in column 0 of a
                    // fresh row.
                    if (st + i == pNumCols) {
                        flushRow(strbuf, row);
                        st -= pNumCols;
                        clearRow(row);
                    }
                    row[st+i] = item.text.charAt(i);
                }
            }
            else if (isCentered(item)) {
                // The start column centers the text; text longer than the row starts at 0.
                int st = (pNumCols - item.text.length())/2;
                if (st < 0) st = 0;
                int end = item.text.length();
                if (end > pNumCols) end = pNumCols;
                int i;
                // When st > 0 the check also covers the cell just before the span, keeping a gap
                // after earlier content. Any occupied cell flushes the row first, so the text
                // starts a new row.
                for (i = (st <= 0)?0:-1;i < end;i++) {
                    if (row[st+i] != 0) {
                        flushRow(strbuf, row);
                        clearRow(row);
                        break;
                    }
                }
                for (i = 0;i < item.text.length();i++) {
                    if (st + i == pNumCols) {
                        flushRow(strbuf, row);
                        st -= pNumCols;
                        clearRow(row);
                    }
                    row[st+i] = item.text.charAt(i);
                }
            }
            else {
                fixEuroSuffix(item);
                int st;
                {
                    // scale is PDF units per column. With minX 0, maxX 400 and 40 columns, scale
                    // is 10; a right edge at 250 rounds to column 25, and "9,90€" (5 chars) starts
                    // at 20.
                    float workArea = maxX - minX;
                    float scale = workArea/pNumCols;
                    float excessEnd = item.x + item.width - minX;
                    st = Math.round(excessEnd / scale) - item.text.length();
                }
                // A negative start is shifted by one row width; for example, -3 with 40 columns
                // becomes 37, and the text then wraps.
                if (st < 0) st = st + pNumCols;
                // end limits the collision check to the columns inside the current row.
                int end = pNumCols - st;
                if (end > item.text.length()) end = item.text.length();
                int i;
                for (i = (st <= 0)?0:-1;i < end;i++) {
                    if (row[st+i] != 0) {
                        flushRow(strbuf, row);
                        clearRow(row);
                        break;
                    }
                }
                for (i = 0;i < item.text.length();i++) {
                    if (st + i == pNumCols) {
                        flushRow(strbuf, row);
                        st -= pNumCols;
                        clearRow(row);
                    }
                    row[st+i] = item.text.charAt(i);
                }
            }
        }
        // The last row is never followed by a y increase, so it is flushed here, and any remaining
        // text becomes the final string.
        flushRow(strbuf, row);
        if (strbuf.length() > 0) {
            out.add(strbuf.toString());
            strbuf.delete(0, strbuf.length());
        }
        return out;
    }
}
