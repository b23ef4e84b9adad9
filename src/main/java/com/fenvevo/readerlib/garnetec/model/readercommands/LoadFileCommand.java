package com.fenvevo.readerlib.garnetec.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;

public class LoadFileCommand extends BaseReaderCommand {
    private final byte[] mMessage;
    private final boolean mIsLastBlock;

    public LoadFileCommand(byte[] message, boolean isLastBlock, OnReaderResponse callback) {
        super(ReaderCommandType.LoadFile, callback);
        mMessage = message;
        mIsLastBlock = isLastBlock;
    }

    public byte[] getMessage() {
        return mMessage;
    }

    public boolean isLastBlock() {
        return mIsLastBlock;
    }
}
