package com.fenvevo.readerlib.datecs;

import android.content.Context;

import b.b.a.b_2;
import b.b.a.d_2;

/**
 * A factory for creating {@link b_2} handles.
 */
public class AudioReaderFactoryImpl implements AudioReaderFactory {

    private Context mContext;

    /**
     * Creates a factory for creating {@link b_2} handles.
     *
     * @param context the Application context
     */
    public AudioReaderFactoryImpl(final Context context) {
        mContext = context;
    }

    @Override
    public b_2 getReader() {
        return d_2.a(mContext);
    }
}
