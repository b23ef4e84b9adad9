package com.fenvevo.readerlib.garnetec;

import com.fenvevo.readerlib.model.GarneTecReaderError;

/**
 * Receives the answer of the reader to one command.
 */
public abstract class OnReaderResponse {

    /**
     * The reader's response, without its frame.
     */
    public abstract void onResult(byte[] result);

    public abstract void onError(GarneTecReaderError error);
}
