/*
 * Holds a command type, Base64 command data and an application timeout; with no setters, the three
 * fields keep their constructor values. equals, hashCode and toString all dereference the command
 * data, so it must not be null.
 */
package com.fenvevo.readerlib.garnetec.model;

import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

public class UnprotectedCommand {
    /**
     * Each constant carries a text token returned by getText that differs from the constant name;
     * for example, InitTransaction gives init.
     */
    public enum Type {
        CardStatus("card_status"),
        CardWait("card_wait"),
        DisplayInsertCard("display_text_insert_card"),
        DisplayPleaseWait("display_text_please_wait"),
        DisplayTxAborted("display_text_tx_aborted"),
        EnterProtectedSession("enter_protected_session"),
        InitTransaction("init");
        private final String mText;

        Type(String text) {
            mText = text;
        }

        public final String getText() {
            return mText;
        }
    }

    private Type mType;
    /**
     * Kept as Base64 text; toString decodes it before display.
     */
    private String mCommandData;
    private int mAppTimeout;

    public UnprotectedCommand(Type type, String commandData, int appTimeout) {
        mType = type;
        mCommandData = commandData;
        mAppTimeout = appTimeout;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || UnprotectedCommand.class != o.getClass()) return false;

        UnprotectedCommand that = (UnprotectedCommand) o;

        if (mAppTimeout != that.mAppTimeout) return false;
        if (!mCommandData.equals(that.mCommandData)) return false;
        return mType == that.mType;

    }

    public int getAppTimeout() {
        return mAppTimeout;
    }

    public String getCommandData() {
        return mCommandData;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // The multiply-by-31 chain covers the same three fields that equals compares, so equal
        // commands hash equally. With type hash h, data hash d and timeout 5, the result is 961*h
        // + 31*d + 5, wrapping on int overflow.
        int result = mType.hashCode();
        result = 31 * result + mCommandData.hashCode();
        result = 31 * result + mAppTimeout;
        return result;
    }

    @Override
    public String toString() {
        // Shows the command data as decoded bytes through HexUtils instead of Base64 text.
        // Base64.decode with flags 0 throws IllegalArgumentException on malformed input, so a data
        // string that is not valid Base64 makes toString fail.
        return "UnprotectedCommand{" +
                "mType='" + mType + '\'' +
                ", mCommandData='" + HexUtils.bsToString(Base64.decode(mCommandData, 0), false) + '\'' +
                ", mAppTimeout='" + mAppTimeout + '\'' +
                '}';
    }
}
