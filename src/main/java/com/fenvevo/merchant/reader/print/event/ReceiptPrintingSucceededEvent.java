/*
 * Event with no payload, signalling that a receipt printed successfully.
 */
package com.fenvevo.merchant.reader.print.event;

public class ReceiptPrintingSucceededEvent extends ReceiptPrintingEvent {

}
