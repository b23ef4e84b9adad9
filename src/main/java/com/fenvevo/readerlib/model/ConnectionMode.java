package com.fenvevo.readerlib.model;

/** How a card reader is connected. The preferences keep the ordinal, so the order stays. */
public enum ConnectionMode {
    NOT_SET,
    CABLE,
    BLUETOOTH_SMART
}
