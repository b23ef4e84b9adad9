package com.fenvevo.merchant.events;

/** The merchant's details (settings, VAT rates) changed. */
public class DetailsUpdatedEvent {
}
