/*
 * Pairs command bytes with the timeout to use for them, built either from Base64 text or from
 * bytes.
 */
package com.fenvevo.readerlib.model;

import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

public class CommandWithTimeout {
    private final byte[] mCommandBytes;
    private final int mTimeout;

    /**
     * @param commandData
     *         base64-encoded
     * @param timeout
     *         the timeout for the command
     */
    public CommandWithTimeout(String commandData, int timeout) {
        mTimeout = timeout;
        // NO_WRAP decoding; invalid Base64 makes Base64.decode throw an IllegalArgumentException.
        mCommandBytes = Base64.decode(commandData, Base64.NO_WRAP);
    }

    public CommandWithTimeout(byte[] commandBytes, int timeout) {
        // The array is stored as given and getCommandBytes returns that same array, so later
        // changes by either side show through.
        mCommandBytes = commandBytes;
        mTimeout = timeout;
    }

    public byte[] getCommandBytes() {
        return mCommandBytes;
    }

    public int getTimeout() {
        return mTimeout;
    }

    @Override
    public String toString() {
        return "CommandWithTimeout{" +
                "mCommandBytes=" + HexUtils.bsToString(mCommandBytes) +
                ", mTimeout=" + mTimeout +
                '}';
    }
}
