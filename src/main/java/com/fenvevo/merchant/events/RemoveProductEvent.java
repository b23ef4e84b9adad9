package com.fenvevo.merchant.events;

/** A product was removed from the catalogue. */
public class RemoveProductEvent {
}
