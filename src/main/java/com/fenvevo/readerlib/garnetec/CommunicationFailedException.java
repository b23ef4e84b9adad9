package com.fenvevo.readerlib.garnetec;

/**
 * The exchange with the reader can not go on.
 */
public class CommunicationFailedException extends Exception {

    public CommunicationFailedException(String message) {
        super(message);
    }
}
