package de.lanrivel.sumup.garnetec.manchesterlib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Audio loop: records from the microphone and plays on the stereo output, one buffer at a time,
 * handing each recorded buffer and the buffer to play to {@link #process(short[], short[])}.
 */
abstract class d_2 {

    protected final int bufSizeShorts;
    protected final short[] inBuf;
    protected final short[] outBuf;
    protected AudioTrack track;
    protected int mAudioSource = MediaRecorder.AudioSource.MIC;

    private final int mSampleRate;
    private AudioRecord mRecord;
    private Thread mLoop;

    d_2(int sampleRate, int samples) throws IOException {
        if (sampleRate <= 0 || samples <= 0) {
            throw new IOException("No audio output: sample rate " + sampleRate + ", buffer " + samples);
        }
        mSampleRate = sampleRate;
        bufSizeShorts = samples;
        inBuf = new short[samples / 2]; // mono: as many frames as the stereo output buffer holds
        outBuf = new short[samples];
    }

    protected abstract int process(short[] inputSamples, short[] outputSamples);

    public synchronized void setAudioSource(int audioSource) {
        mAudioSource = audioSource;
    }

    public synchronized void start(Context context) throws IOException {
        if (track != null) {
            return;
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufSizeShorts * 2, AudioTrack.MODE_STREAM);
        mRecord = new AudioRecord(mAudioSource, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSizeShorts * 2);
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            release();
            throw new IOException("Audio recording could not be initialised");
        }
        final AudioTrack loopTrack = track;
        final AudioRecord loopRecord = mRecord;
        loopTrack.play();
        loopRecord.startRecording();
        mLoop = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    if (loopRecord.read(inBuf, 0, inBuf.length) < 0) {
                        return;
                    }
                    process(inBuf, outBuf);
                    if (loopTrack.write(outBuf, 0, bufSizeShorts) < 0) {
                        return;
                    }
                }
            }
        });
        mLoop.start();
    }

    public synchronized void release() {
        if (mLoop != null) {
            mLoop.interrupt();
            mLoop = null;
        }
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
