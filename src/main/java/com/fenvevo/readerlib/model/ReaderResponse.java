/*
 * Wraps the bytes a reader returned together with an optional error, and offers them as raw bytes,
 * hex or Base64 text.
 */
package com.fenvevo.readerlib.model;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Arrays;

import timber.log.Timber;

public class ReaderResponse {
    private final byte[] mResponse;
    private final ReaderError mReaderError;

    public ReaderResponse(byte[] response) {
        this(response, null);
    }

    /**
     * A null error marks the response as successful, whatever the bytes hold; the bytes themselves
     * may be null.
     */
    public ReaderResponse(byte[] response, @Nullable ReaderError error) {
        mResponse = response;
        mReaderError = error;
    }

    public String getBase64String() {
        // Null and empty responses both give null rather than an empty string.
        if (mResponse == null || mResponse.length == 0) {
            return null;
        } else {
            try {
                return Base64.encodeToString(mResponse, Base64.NO_WRAP);
            } catch (AssertionError e) {
                Timber.e(e, "Could not convert response to string: %s", e.getMessage());
                return null;
            }
        }
    }

    public byte[] getBytes() {
        return mResponse;
    }

    public String getHexString() {
        return HexUtils.bsToString(mResponse);
    }

    public ReaderError getReaderError() {
        return mReaderError;
    }

    public boolean isSuccessful() {
        return mReaderError == null;
    }

    @Override
    public String toString() {
        return "ReaderResponse{" +
                ", mResponse='" + Arrays.toString(mResponse) + '\'' +
                ", mReaderError='" + mReaderError + '\'' +
                '}';
    }
}
