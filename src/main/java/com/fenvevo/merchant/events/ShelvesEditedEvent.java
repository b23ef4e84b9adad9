package com.fenvevo.merchant.events;

/** The catalogue's shelves changed (a shelf was created, renamed or deleted). */
public class ShelvesEditedEvent {
}
