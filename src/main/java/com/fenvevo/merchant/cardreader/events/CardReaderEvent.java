package com.fenvevo.merchant.cardreader.events;

/** An event of the card reader that the card reader presenter reacts to. */
public abstract class CardReaderEvent {
}
