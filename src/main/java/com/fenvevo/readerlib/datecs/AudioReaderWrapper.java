/*
 * Wraps a reader handle that is created lazily from a factory, and keeps powered-on and
 * protected-mode flags alongside it. Most public methods are synchronized, so calls through the
 * wrapper run one at a time. close() resets both flags and drops the handle, so the next call
 * obtains a new one from the factory. processMessages turns each Base64 request into bytes, sends
 * it, and pairs the result with an error code.
 */
package com.fenvevo.readerlib.datecs;

import android.util.Base64;

import b.b.a.b_2;
import b.b.a.c_2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper that implements the &quot;State&quot; of the {@link b_2}.
 */
public class AudioReaderWrapper {

    private b_2 mAudioReader;
    private AudioReaderFactory mAudioReaderFactory;

    /**
     * These flags are kept only by this class and never read back from the device. powerOn and
     * powerOff use mPoweredOn to skip repeated calls.
     */
    private boolean mPoweredOn = false;
    private boolean mProtectedMode = false;

    public AudioReaderWrapper(final AudioReaderFactory factory) {
        mAudioReaderFactory = factory;
    }

    /**
     * Creates the handle on first use and reuses it until close() sets it back to null.
     */
    private b_2 getAudioReader() {
        if (mAudioReader == null) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                mAudioReader = mAudioReaderFactory.getReader();
            } catch (IOException e) {
                Log.e("Exception getting new AudioReader: ", e);
            }
        }
        new StringBuilder("audioReader: ").append(mAudioReader);
        return mAudioReader;
    }

    /**
     * Both flags are cleared before the handle call, so they end up false even if that call
     * throws.
     */
    public synchronized void close() {
        mPoweredOn = false;
        mProtectedMode = false;
        getAudioReader().b();
        mAudioReader = null;
    }

    /**
     * The flag is set only after the call returns. If the call throws, the flag keeps its earlier
     * value.
     */
    public synchronized byte[] enterProtectedMode() throws IOException {
        final byte[] result = getAudioReader().c();
        mProtectedMode = true;
        return result;
    }

    public synchronized b_2.a_2 getBattery() throws IOException {
        return getAudioReader().d();
    }

    public synchronized b_2.f_2 getIdent() throws IOException {
        return getAudioReader().f();
    }

    public synchronized int getLastRetries() {
        return getAudioReader().h();
    }

    public synchronized byte[] getLastRevdData() {
        return getAudioReader().g();
    }

    public synchronized byte[] getLastSendData() {
        return getAudioReader().i();
    }

    public synchronized String getSerialNumber() throws IOException {
        return getAudioReader().j();
    }

    public boolean isPoweredOn() {
        new StringBuilder("isPoweredOn: ").append(mPoweredOn);
        return mPoweredOn;
    }

    public boolean isProtectedMode() {
        new StringBuilder("isProtectedMode: ").append(mProtectedMode);
        return mProtectedMode;
    }

    /**
     * Protected mode is cleared whether or not the reader was powered. The power flag is cleared
     * before the handle call, and on IOException the wrapper is closed and the exception rethrown.
     */
    public synchronized void powerOff() throws IOException {
        try {
            if (false) {
                throw (IOException) null;
            }
            mProtectedMode = false;
            if (mPoweredOn) {
                mPoweredOn = false;
                getAudioReader().k();
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * The flag is set only after the call succeeds, and repeated calls do nothing once it is set.
     */
    public synchronized void powerOn() throws IOException {
        if (!mPoweredOn) {
            getAudioReader().l();
            mPoweredOn = true;
        }
    }

    /**
     * Returns one response per request, in request order, and an empty list for empty input.
     * Invalid Base64 is not caught here and propagates as IllegalArgumentException. For example, a
     * request whose send throws IOException yields ReaderResponse(null, error code 0x01).
     */
    public synchronized List<ReaderResponse> processMessages(final List<String> requests) {
        ReaderResponse response;
        List<ReaderResponse> responses = new ArrayList<>();
        for (final String request : requests) {
            new StringBuilder().append(getAudioReader()).append("Processing: request: ").append(request);
            final byte[] requestBytes = Base64.decode(request, Base64.NO_WRAP);
            byte[] responseBytes = null;
            int errorCode = 0;
            try {
                new StringBuilder("processMessage(byte[]): ").append(HexUtils.bsToString(requestBytes, true));

                responseBytes = getAudioReader().b(requestBytes);

            } catch (c_2 e) {
                Log.e(e.toString());
                // The exception's own code becomes the error. If that code is 0, the request is
                // treated as a success with null response bytes.
                errorCode = e.a();
            } catch (IOException e) {
                Log.e(e.toString());
                errorCode = 0x01;
            }

            if (errorCode == 0) {
                response = new ReaderResponse(responseBytes);
            } else {
                response = new ReaderResponse(responseBytes, new ChipSigReaderError(errorCode));
            }
            responses.add(response);
        }

        return responses;
    }

    /**
     * Wait for card.
     *
     * @param waitTime Wait time for a card to be insert into the reader in milliseconds.
     * @return the result of waiting for the card and resetting EMV
     * @throws IOException If there is a communication exception with the reader.
     */
    public synchronized b_2.b_3 waitForCardAndEMVReset(int waitTime) //in milliseconds
            throws IOException {
        // The wait time is passed through unchanged in milliseconds.
        return getAudioReader().b(waitTime);
    }

}
