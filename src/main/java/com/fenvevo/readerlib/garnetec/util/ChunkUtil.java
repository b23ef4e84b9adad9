package com.fenvevo.readerlib.garnetec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkUtil {

    private ChunkUtil() {
    }

    /**
     * Cuts the data into pieces of at most chunkSize bytes, in order.
     */
    public static List<byte[]> chunk(byte[] data, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        for (int offset = 0; offset < data.length; offset += chunkSize) {
            chunks.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunkSize)));
        }
        return chunks;
    }
}
