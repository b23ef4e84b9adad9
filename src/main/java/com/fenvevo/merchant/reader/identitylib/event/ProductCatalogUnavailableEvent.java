/*
 * Empty marker event; only its type tells receivers anything.
 */
package com.fenvevo.merchant.reader.identitylib.event;

public class ProductCatalogUnavailableEvent {
}
