/*
 * Stand-in for the P2000 terminal's built-in thermal printer (com.pos.sdk.printer.PosPrinter).
 * Text and bitmap files are added to a cache together with the parameters in force; print() moves
 * the cache to the paper (the list `paper`) and reports the state to the event listener: done (1),
 * or out of paper (4) when no paper is loaded, in which case nothing is printed.
 */
package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class PosPrinter {

    public interface EventListener {
        void onInfo(PosPrinter printer, int what, int extra);

        void onError(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int a, int b, int c, int d);
    }

    public static class Parameters {
        public int fontSize = 24;
        public String fontName = "";
        public int fontEffect;
        public int lineSpace;
        public int align;
        public int gray;
        public int stepByKeyStroke;

        Parameters copy() {
            Parameters p = new Parameters();
            p.fontSize = fontSize;
            p.fontName = fontName;
            p.fontEffect = fontEffect;
            p.lineSpace = lineSpace;
            p.align = align;
            p.gray = gray;
            p.stepByKeyStroke = stepByKeyStroke;
            return p;
        }

        public void setFontSize(int size) { fontSize = size; }
        public void setFontName(String name) { fontName = name; }
        public void setFontEffet(int effect) { fontEffect = effect; }
        public void setLineSpace(int space) { lineSpace = space; }
        public void setPrintAlign(int a) { align = a; }
        public void setPrintGray(int g) { gray = g; }
        public void setPrintStepByKeyStroke(int s) { stepByKeyStroke = s; }
    }

    /** One thing on the paper: a text or a bitmap, with the parameters it was added under. */
    public static class Entry {
        public String text;
        public String bitmapPath;
        public int bitmapWidth;
        public int bitmapHeight;
        public int feedDots;
        public Parameters parameters;
    }

    /** Paper width in dots. */
    public static int pixelX = 384;
    public static boolean havePaper = true;
    /** What came out of the printer. */
    public static final List<Entry> paper = new ArrayList<>();

    private Parameters parameters = new Parameters();
    private final List<Entry> cache = new ArrayList<>();
    private EventListener listener;
    private int state = 0;

    public static int getNumberOfPrinters() {
        return 1;
    }

    public static int getPrinterInfo(int id, PosPrinterInfo info) {
        info.mPixelX = pixelX;
        info.mHavePaper = havePaper ? 1 : 0;
        return 0;
    }

    public static PosPrinter open() {
        return new PosPrinter();
    }

    public static PosPrinter open(int id) {
        return new PosPrinter();
    }

    public Parameters getParameters() {
        return parameters.copy();
    }

    public void setParameters(Parameters p) {
        parameters = p.copy();
    }

    public void addTextToCurCache(String text) {
        Entry e = new Entry();
        e.text = text;
        e.parameters = parameters.copy();
        cache.add(e);
    }

    public void addBmpToCurCache(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        Entry e = new Entry();
        e.bitmapPath = path;
        e.bitmapWidth = b == null ? 0 : b.getWidth();
        e.bitmapHeight = b == null ? 0 : b.getHeight();
        e.parameters = parameters.copy();
        cache.add(e);
    }

    public void cleanCache() {
        cache.clear();
    }

    public void setOnEventListener(EventListener l) {
        listener = l;
    }

    public int setPrintCtrlFeed(int dots) {
        Entry e = new Entry();
        e.feedDots = dots;
        paper.add(e);
        return 0;
    }

    public int setPrintCtrlFeed(int dots, int blackTagDots) {
        return setPrintCtrlFeed(dots);
    }

    public int setPrintCtrlFeed(int dots, int blackTagDots, int section) {
        return setPrintCtrlFeed(dots);
    }

    public void print() {
        if (!havePaper) {
            state = 4;
        } else {
            paper.addAll(cache);
            cache.clear();
            state = 1;
        }
        if (listener != null) {
            listener.onInfo(this, 0, 0);
        }
    }

    public void printText(String text) {
        addTextToCurCache(text);
        print();
    }

    public int getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
        return 0;
    }
}
