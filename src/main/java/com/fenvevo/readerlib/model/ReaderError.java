package com.fenvevo.readerlib.model;

/**
 * An error reported by a card reader device.
 */
public interface ReaderError {
}
