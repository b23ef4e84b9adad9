/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): printer facts filled in by PosPrinter.getPrinterInfo.
 */
package com.pos.sdk.printer;

public class PosPrinterInfo {
    public int mPixelX;
    public int mHavePaper;
}
