/*
 * Event type with no fields; receivers learn everything from its class alone.
 */
package com.fenvevo.merchant.reader.events;

public class AirUsbConnectionEvent {
}
