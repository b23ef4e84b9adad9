package com.fenvevo.readerlib.garnetec.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import manchestercodec.NativeManchesterCodec;

/**
 * The audio-jack transport with the Manchester codec: a frame given to the transport is played as Manchester audio
 * and, with the jack's output looped into its microphone, comes back to the transport's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeManchesterCodec.class, ManchesterTransportTest.AudioOutput.class}, instrumentedPackages = "de.lanrivel.sumup.garnetec.manchesterlib")
public class ManchesterTransportTest {

    /** A cable from the phone's audio output to its microphone. */
    private static final Queue<Short> CABLE = new ConcurrentLinkedQueue<>();

    /** The phone's audio output: plays at 44.1 kHz, its left channel goes into the cable. */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return 44100;
        }

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            for (int i = offsetInShorts; i + 1 < offsetInShorts + sizeInShorts; i += 2) {
                CABLE.add(audioData[i]);
            }
            return sizeInShorts;
        }
    }

    @After
    public void unplug() {
        ShadowAudioRecord.clearSource();
        CABLE.clear();
    }

    @Test
    public void frameGoesOutAsManchesterAudioAndComesBackThroughTheJack() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    Short sample = CABLE.poll();
                    audioData[offsetInShorts + i] = sample == null ? 0 : sample;
                }
                return sizeInShorts;
            }
        });
        JackListener listener = new JackListener();
        ManchesterTransport transport = new ManchesterTransport(RuntimeEnvironment.getApplication(), listener,
                new ReaderParameters.Builder().setConnectionMode(ConnectionMode.CABLE).setReaderType(ReaderType.GARNETEC_GMX)
                        .setUseManchester(true).setTxSampleRateDivider(8).create());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(listener.ready);

        byte[] frame = {0x02, 0x00, 0x02, 0x05, 0x01, 0x0E, 0x12, 0x34, 0x03};
        transport.sendData(frame);
        listener.waitForAnswer();
        transport.cleanup();

        assertArrayEquals(frame, listener.received);
    }
}
