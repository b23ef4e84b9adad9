package com.fenvevo.merchant.events;

/** A catalogue product was created or changed. */
public class ProductEditedEvent {
}
