package com.fenvevo.readerlib.garnetec.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;

public class SetComParamsCommand extends BaseReaderCommand {
    private final int mPreCarrierMs;
    private final int mRxDivider;

    public SetComParamsCommand(ReaderCommandType type, OnReaderResponse callback, int preCarrierMs, int rxDivider) {
        super(type, callback);
        mPreCarrierMs = preCarrierMs;
        mRxDivider = rxDivider;
    }

    public int getPreCarrierMs() {
        return mPreCarrierMs;
    }

    public int getRxDivider() {
        return mRxDivider;
    }
}
