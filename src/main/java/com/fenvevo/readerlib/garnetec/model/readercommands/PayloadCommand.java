package com.fenvevo.readerlib.garnetec.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;

public class PayloadCommand extends BaseReaderCommand {
    private final byte[] mMessage;

    public PayloadCommand(ReaderCommandType type, byte[] message, OnReaderResponse callback) {
        super(type, callback);
        mMessage = message;
    }

    public byte[] getMessage() {
        return mMessage;
    }
}
