package com.fenvevo.readerlib.garnetec;

/**
 * Collects the chunks a transport receives into whole messages.
 */
public interface CacheManager {

    interface MessageCompleteListener {
        void onMessageComplete(byte[] message);
    }

    void addChunk(byte[] data);

    void reset();
}
