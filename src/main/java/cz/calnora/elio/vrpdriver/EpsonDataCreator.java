/*
 * Builds one ESC/POS byte stream for a receipt printer from an ordered list of text strings and
 * bitmaps. createData (or setProperties, then addText/addImage calls, then one getData) creates a
 * new shared ByteBuffer. Each text chunk is appended behind printer init and line-spacing
 * commands, encoded either with diacritics stripped or as CP852 with euro signs split out. Each
 * bitmap goes out as raster bands of at most 24 rows built by rasterBmpToSendData. getData appends
 * the trailer and a final init and returns the buffer; the hardware code only matters when
 * diacritics are removed.
 */
package cz.calnora.elio.vrpdriver;

import android.graphics.Bitmap;
import android.graphics.Color;

import cz.calnora.epson.Utils;
import escpos.PrintCommands;

import java.util.ArrayList;
import java.util.List;

public class EpsonDataCreator {

    /**
     * Hardware codes passed as hw; stringToData only separates the Sunmi, P2000 and ZKC codes from
     * all the others.
     */
    public static final int HARDWARE_WINTEC_IDT800 = 1;
    public static final int HARDWARE_P2000 = 6;
    public static final int HARDWARE_ZKC = 7;
    public static final int HARDWARE_IMACHINE = 10;

    public static final int HARDWARE_WINTEC_ANYPOS100 = 2;
    public static final int HARDWARE_SUNMI_V1 = 3;
    public static final int HARDWARE_SUNMI_T1 = 4;
    public static final int HARDWARE_SUNMI = 5;
    public static final int HARDWARE_NOT_DETECTED = -1;
    public static final int HARDWARE_GENERIC = 0;

    /**
     * Output under construction; it is created by setProperties, so nothing can be appended before
     * that call.
     */
    private ByteBuffer buf;
    private boolean isNarrowFont;
    private boolean removeDiacritics;
    /**
     * Built once per setProperties and repeated before every text chunk.
     */
    private byte [] init;
    private byte [] lineSpacing;
    private boolean isOpenCash;
    private boolean isCutPaper;
    private int hw;

    public EpsonDataCreator() {
    }

    /**
     * Any element that is not a String is cast to Bitmap, so the list may hold only those two
     * types; anything else throws ClassCastException. List order is print order, and three line
     * feeds follow the last object before getData adds the trailer.
     */
    public byte[] createData(boolean narrowFont, boolean removeDiacritics, boolean openCash, boolean cutPaper, int normalFontSpace, int narrowFontSpace, int hw,List<Object> objects) {
        setProperties(narrowFont, removeDiacritics, openCash, cutPaper, normalFontSpace, narrowFontSpace,hw);
        for (Object obj : objects) {
            if (obj instanceof String)
                addText((String)obj);
            else
                addImage((Bitmap) obj);
        }
        addText("\n\n\n");
        return getData();
    }

    /**
     * Must run before addText, addImage or getData, since it creates the buffer and the cached
     * commands. Line spacing takes the narrow or normal value by narrowFont, e.g. normal 30,
     * narrow 24 and narrowFont true give setLineSpacing(24).
     */
    public void setProperties(boolean narrowFont, boolean removeDiacritics, boolean openCash, boolean cutPaper, int lineSpaceNormalFont, int lineSpaceNarrowFont,int hw) {
        this.isNarrowFont = narrowFont;
        this.removeDiacritics = removeDiacritics;
        this.isOpenCash = openCash;
        this.isCutPaper = cutPaper;
        this.hw = hw;

        buf = new ByteBuffer();
        init = PrintCommands.init();
        lineSpacing = PrintCommands.setLineSpacing( this.isNarrowFont ?lineSpaceNarrowFont: lineSpaceNormalFont);
    }

    /**
     * Repeating init and spacing before each chunk puts the printer back into a known state after
     * an image or an earlier text command.
     */
    public void addText(String text){
        buf.add(init);
        buf.add(lineSpacing);
        byte[] data= stringToData(text);
        buf.add(data);
    }

    /**
     * Images are sent at intensity 0; rasterBmpToSendData crops anything wider than 1016 pixels.
     */
    public void addImage(Bitmap bitmap){
        buf.add(rasterBmpToSendData(bitmap,0));
    }


    /**
     * Appends to the same buffer on each call, so a second call adds a second trailer; the
     * returned array is the buffer's internal one. When isCutPaper is set, three extra line feeds
     * are added first.
     */
    public byte[] getData() {
        if (isOpenCash) buf.add(new byte[] {});
        if (isCutPaper) {
            addText("\n\n\n");
            buf.add(new byte[] {});
        }
        buf.add(init);
        return buf.getBytes();
    }


    /**
     * With removeDiacritics the text goes out as one command: plain for Sunmi, P2000 and ZKC,
     * through printText otherwise. Without it the text is cut at each '€'. The parts around each
     * sign are sent as CP852 bytes with parameter 18, and each euro position gets its own CP858
     * chunk with parameter 19. For example, "9€ net" gives "9", the euro chunk, then " net".
     */
    private byte[] stringToData(String text) {
        byte[] data;

        if(removeDiacritics) {
            switch (hw) {
                case HARDWARE_SUNMI_V1:
                case HARDWARE_SUNMI_T1:
                case HARDWARE_SUNMI:
                case HARDWARE_P2000:
                case HARDWARE_ZKC:
                    data=PrintCommands.printTextPlain(Utils.removeDiacritics(text), "", 0, 0, 0, isNarrowFont?1:0);
                    break;
                default:
                    data=PrintCommands.printText(Utils.removeDiacritics(text), "", 0, 0, 0, isNarrowFont?1:0);
            }

        } else {

            // Local buffer shadows the field and only collects this string's pieces.
            ByteBuffer buf = new ByteBuffer();
            int positionStartorg = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '€') {
                    buf.add(PrintCommands.printBytes(Utils.getBytesAsCP852(text.substring(positionStartorg, i)), 18, 0, 0, isNarrowFont ? 1 : 0));
                    positionStartorg = i + 1;
                    buf.add(PrintCommands.printBytes(Utils.getBytesAsCP858(""), 19, 0, 0, isNarrowFont ? 1 : 0));
                }
            }
            // Remainder after the last euro sign, or the whole text when there is none; an empty
            // remainder still produces a printBytes call.
            buf.add(PrintCommands.printBytes(Utils.getBytesAsCP852(text.substring(positionStartorg)), 18, 0, 0, isNarrowFont ? 1 : 0));

            data=buf.getBytes();
        }
        return data;
    }


    /**
     * Builds a single raster command for the whole bitmap, preceded by a 3-byte ESC 3 0
     * line-spacing prefix. Each row takes width/8+1 bytes, so both a 20-pixel and a 16-pixel width
     * use 3 bytes. Only pixels exactly equal to opaque Color.BLACK become dots, most significant
     * bit first: x=9 lands in byte 1 as 0x40. Any exception is printed and null is returned.
     */
    public byte[] PRN_PrintDotBitmap(Bitmap bitmap, int cpis) {
        try {
            byte[] imageBuffer = null;
            int width = 0;
            int height = 0;

            try {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                imageBuffer = new byte[((width / 8) + 1) * height + 3 + 8];

                imageBuffer[0] = 0x1B;
                imageBuffer[1] = 0x33;
                imageBuffer[2] = 0;
                imageBuffer[3] = 0x1D;
                imageBuffer[4] = 0x76; // 0x76
                imageBuffer[5] = 0x30; // 0x30
                imageBuffer[6] = (byte) cpis;
                imageBuffer[7] = (byte) (((width / 8) + 1) % 256); // x
                imageBuffer[8] = (byte) (((width / 8) + 1) / 256); // x
                imageBuffer[9] = (byte) (height % 256); // y
                imageBuffer[10] = (byte) (height / 256); // y

                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < (width / 8) + 1; i++) {
                        for (int k = 0; k < 8; k++) {
                            if (((i * 8) + k) < width) {
                                int pixelColor = bitmap.getPixel((i * 8) + k, j);
                                int pixelAlpha = Color.alpha(pixelColor);
                                if (pixelAlpha != 0) {
                                    if (pixelColor == Color.BLACK) {
                                        // The buffer starts at zero and each bit is added once, so
                                        // += acts as a bitwise OR; the offset 11 skips the prefix
                                        // and the 8-byte header.
                                        imageBuffer[((width / 8) + 1) * j + 11 + i] += (byte) (0x80 >> k);
                                    }
                                }
                            }
                        }
                    }
                }

                return imageBuffer;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
        }
        return null;

    }



    /**
     * Same raster layout as PRN_PrintDotBitmap without the line-spacing prefix, so image data
     * starts at offset 8.
     */
    public byte[] PRN_PrintDotBitmap0(Bitmap bitmap, int cpis) {
        try {
            byte[] imageBuffer = null;

            int width = 0;
            int height = 0;

            try {
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                imageBuffer = new byte[((width / 8) + 1) * height + 0
                        + 8];
                imageBuffer[0] = 0x1D;
                imageBuffer[1] = 0x76; // 0x76
                imageBuffer[2] = 0x30; // 0x30
                imageBuffer[3] = (byte) cpis;
                imageBuffer[4] = (byte) (((width / 8) + 1) % 256); // x
                imageBuffer[5] = (byte) (((width / 8) + 1) / 256); // x
                imageBuffer[6] = (byte) (height % 256); // y
                imageBuffer[7] = (byte) (height / 256); // y

                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < (width / 8) + 1; i++) {
                        for (int k = 0; k < 8; k++) {
                            if (((i * 8) + k) < width) {
                                int pixelColor = bitmap.getPixel((i * 8) + k, j);
                                int pixelAlpha = Color
                                        .alpha(pixelColor);
                                if (pixelAlpha != 0) {
                                    if (pixelColor == Color.BLACK) {
                                        imageBuffer[((width / 8) + 1) * j + 8 + i] += (byte) (0x80 >> k);
                                    }
                                }
                            }
                        }
                    }
                }
                return imageBuffer;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
        }
        return null;

    }


    /**
     * Packs a row-major ARGB pixel array into 1-bit rows of (w+7)/8 bytes, most significant bit
     * first. Only the red channel is read: red 0 becomes a dot and any other red value becomes
     * blank. Padding bits past w are set first and then flipped by the final inversion, so they
     * end up blank. For w=10 each row has 2 bytes and bits 10..15 print nothing.
     */
    private static byte[] getbmpdata(int [] pixels, int w, int h) {
        int bitsRowSize =  (w + 7) / 8 ;
        int bitsSize = bitsRowSize * h;

        byte[] bitsData = new byte[bitsSize];

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < bitsRowSize * 8; i++) {
                if (i < w) {
                    int pixel = pixels[ (j) * w + i];
                    int r = (pixel & 0x00FF0000) >> 16;
                    int color = r;
                    if(color != 0) {
                        // Groups as 1 << (7 - (i % 8)), so i=9 sets 0x40 in byte 1 of the row.
                        bitsData[(j) * bitsRowSize + i / 8] |= (1 << 7 -(i) % 8);
                    }
                } else if (i >= w) {
                    bitsData[(j) * bitsRowSize + i / 8] |= (1 << 7 -(i) % 8);
                }
            }
        }
        //invert values
        for (int i=0; i < bitsData.length; i++) {
            bitsData[i] = (byte) ~bitsData[i];

        }
        return bitsData;
    }

    /**
     * Growable byte array. Each add allocates a new array and copies the old and new bytes, so
     * cost grows with total size; null input is ignored.
     */
    private class ByteBuffer  {

        byte[] buf = new byte[] {};

        void add(byte[] data) { //add data to buffer
            if (data!= null) {
                byte[] tmp = buf;
                buf = new byte[tmp.length + data.length];
                System.arraycopy(tmp,0,buf,0,tmp.length);
                System.arraycopy(data,0,buf,tmp.length,data.length);
            }
        }

        /**
         * Returns the internal array itself, not a copy.
         */
        byte[] getBytes() {
            return buf;
        }
    }


    /**
     * Splits the image into bands of up to 24 rows, each with its own 8-byte header: 1D 76 30,
     * intensity, width bytes low and high, band height, 0. Width above 1016 pixels is cropped to
     * the left 1016, which is 127 bytes per row. A 50-row image gives 3 bands of 24, 24 and 2
     * rows.
     */
    public  static byte[] rasterBmpToSendData(Bitmap bitmap, int intensity){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bitmap0 = null;
        if(width > 1016){
            bitmap0 = Bitmap.createBitmap(bitmap, 0, 0, 1016, height);
            width = 1016;
        }else{
            bitmap0 = bitmap;
        }


        int widthBytes = (width + 7) / 8;

        int[] pixels = new int[width * height];
        bitmap0.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] bitsData = getbmpdata(pixels , width , height);

        byte widthLow = (byte) (widthBytes % 256);  // widthL
        byte widthHigh = (byte) (widthBytes / 256);  // widthH
        final int blockHeight = 24;

        // Ceiling division: (50+23)/24 = 3.
        int blockCount = (height + blockHeight - 1) / blockHeight;
        // One header array is reused for every band; only its height byte is rewritten, and only
        // for the last band.
        byte bytes2dots1[] = {0x1D, 0x76, 0x30, (byte) intensity, widthLow, widthHigh, blockHeight, 0};
        byte bytes2Dots2[][] = new byte[blockCount][];

        // Bytes are boxed into a list while bands are added, then copied into the returned array.
        List<Byte> mList = new ArrayList<Byte>();
        int i = 0;
        for (i = 0; i < blockCount; i++) {
            // The last band uses the remainder height unless the height divides evenly; 48 rows
            // end with a full 24-row band.
            if (i == blockCount - 1) {
                if (height % blockHeight == 0) {
                    bytes2dots1[6] = blockHeight;
                    bytes2Dots2[i] = new byte[widthBytes * blockHeight];
                    System.arraycopy(bitsData, i * blockHeight * widthBytes, bytes2Dots2[i], 0, widthBytes * blockHeight);
                } else {
                    bytes2dots1[6] = (byte) (height % blockHeight);
                    bytes2Dots2[i] = new byte[widthBytes * (height % blockHeight)];
                    System.arraycopy(bitsData, i * blockHeight * widthBytes, bytes2Dots2[i], 0, widthBytes * (height % blockHeight));
                }
            } else {
                bytes2Dots2[i] = new byte[widthBytes * blockHeight];
                System.arraycopy(bitsData, i * blockHeight * widthBytes, bytes2Dots2[i], 0, widthBytes * blockHeight);
            }
            for (byte by : bytes2dots1) {
                mList.add(by);
            }
            for (byte by : bytes2Dots2[i]) {
                mList.add(by);
            }

        }
        byte bytes2[] = new byte[mList.size()];
        int index = 0;
        for (Byte by : mList) {
            bytes2[index] = by;
            index++;
        }
        return bytes2;
    }






}
