package com.fenvevo.readerlib.model;

public enum ConnectionMode {
    NOT_SET,
    CABLE,
    BLUETOOTH_SMART
}
