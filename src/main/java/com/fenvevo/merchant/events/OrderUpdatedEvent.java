package com.fenvevo.merchant.events;

/** The order (items, tip) changed. */
public class OrderUpdatedEvent {
}
