/*
 * Common base type of the receipt printing events, so receivers can handle them as one family.
 */
package com.fenvevo.merchant.reader.print.event;

public abstract class ReceiptPrintingEvent {

}
