/*
 * Base for reader commands: pairs a ReaderCommandType with the OnReaderResponse callback it
 * carries. Both fields are final and visible to subclasses, which can fix the type in their own
 * constructors.
 */
package com.fenvevo.readerlib.garnetec.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;

public class BaseReaderCommand {
    protected final ReaderCommandType mType;
    protected final OnReaderResponse mCallback;

    public BaseReaderCommand(ReaderCommandType type, OnReaderResponse callback) {
        mType = type;
        mCallback = callback;
    }

    public OnReaderResponse getCallback() {
        return mCallback;
    }

    public ReaderCommandType getType() {
        return mType;
    }
}
