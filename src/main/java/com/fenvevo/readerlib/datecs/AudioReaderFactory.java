package com.fenvevo.readerlib.datecs;

import b.b.a.b_2;

/**
 * Factory interface for getting hold of the {@link b_2} instance
 */
public interface AudioReaderFactory {

    b_2 getReader();

}
