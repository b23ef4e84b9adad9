/*
 * Reader command of type ProcessMessage that carries a CommandWithTimeout alongside the callback
 * inherited from BaseReaderCommand. The constructor fixes the type, so callers supply only the
 * callback and the payload.
 */
package com.fenvevo.readerlib.garnetec.model.readercommands;

import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.garnetec.OnReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

public class ProcessMessageCommand extends BaseReaderCommand {
    private final CommandWithTimeout mCommandWithTimeout;

    public ProcessMessageCommand(OnReaderResponse callback, CommandWithTimeout commandWithTimeout) {
        super(ReaderCommandType.ProcessMessage, callback);
        mCommandWithTimeout = commandWithTimeout;
    }

    public CommandWithTimeout getCommandWithTimeout() {
        return mCommandWithTimeout;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(ProcessMessageCommand.class.getSimpleName());
        // Logs the payload as its command bytes rendered by HexUtils, so toString requires a
        // non-null CommandWithTimeout.
        sb.append("{").append("Type=").append(mType).append(", ").append("Command=")
                .append(HexUtils.bsToString(mCommandWithTimeout.getCommandBytes())).append("}");
        return sb.toString();
    }
}
