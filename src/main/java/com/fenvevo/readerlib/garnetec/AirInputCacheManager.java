package com.fenvevo.readerlib.garnetec;

import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Cache Manager that handles messages from merchant reader received via Wuble
 */
public class AirInputCacheManager implements CacheManager {


    byte[] mResponseCache;

    MessageListener mMessageListener;

    /**
     * Interface that the creator must implement to have the messages delivered
     * Alternatively this could be a raw callback
     */
    public interface MessageListener {
        void onMessageComplete(byte[] message);
    }

    public AirInputCacheManager(MessageListener messageListener) {
        this.mMessageListener = messageListener;
        reset();
    }

    private void checkCacheForMessages() {
        while(true) {
            Timber.d("Bytes in Cache: (%s)%s", mResponseCache.length, HexUtils.bsToString(mResponseCache));
            if(mResponseCache.length == 0) {
                // we can't do anything with an empty cache
                return;
            }
            // TODO might need a better error handling
            int payloadLength = 0;
            try {
                payloadLength = Utils.getPayloadLengthForFramedMessageFromHeader(mResponseCache);
            } catch (GarneTecParseErrorException e) {
                Timber.e("Could not determine message length - %s", e.getMessage());
            }
            // no (valid) length parsed, expecting more data
            if(payloadLength <= 0) {
                return;
            }
            int expectedLength = payloadLength;

            // we need the 2 bytes for the payloadLength field, the 1 byte for the TAG, count and status
            expectedLength += 3;

            // add protocol and command header
            expectedLength += Utils.getExpectedCommandHeaderPlusProtocolHeaderLength(mResponseCache);

            // for protected frames we add 4 bytes for the padded length for the protected payload
            if(Utils.isProtected(mResponseCache, true)) {
                expectedLength += 4;
            }

            Timber.d("Message length parsed, expecting %s bytes", expectedLength);

            // if we can't determine a valid message length, expect more bytes
            if(expectedLength <= 0) {
                return;
            }
            // if the cache contains less bytes we expect, expect more
            // for encrypted messages we would also have to take the tag and padding into account
            if(mResponseCache.length < expectedLength) {
                return;
            }

            byte[] message = Arrays.copyOf(mResponseCache, expectedLength);
            mResponseCache = Arrays.copyOfRange(mResponseCache, expectedLength, mResponseCache.length);
            Timber.d("Message complete, sending: %s Remaining bytes: %s", HexUtils.bsToString(message), HexUtils.bsToString(mResponseCache));
            mMessageListener.onMessageComplete(message);
        }
    }

    /**
     * Add a chunk of data, that was received from the merchant reader and check if this finished a full message
     * @param data is a partial message
     */
    @Override
    public synchronized void addChunk(byte[] data) {
        mResponseCache = Utils.concatByteArrays(mResponseCache, data);
        checkCacheForMessages();
    }

    /**
     * Reset all state, should be called after disconnects
     */
    @Override
    public void reset() {
        mResponseCache = new byte[0];
    }
}
