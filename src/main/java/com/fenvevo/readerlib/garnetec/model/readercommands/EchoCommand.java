package com.fenvevo.readerlib.garnetec.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;

public class EchoCommand extends BaseReaderCommand {
    private final byte[] mMessage;
    private final int mResponseLength;

    public EchoCommand(byte[] message, int responseLength, OnReaderResponse callback) {
        super(ReaderCommandType.Echo, callback);
        mMessage = message;
        mResponseLength = responseLength;
    }

    public byte[] getMessage() {
        return mMessage;
    }

    public int getResponseLength() {
        return mResponseLength;
    }
}
