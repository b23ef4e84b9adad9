/*
 * Event with no payload, signalling that the receipt image could not be downloaded.
 */
package com.fenvevo.merchant.reader.print.event;

public class ReceiptImageDownloadFailedEvent extends ReceiptPrintingEvent {

}
