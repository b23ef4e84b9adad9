package com.fenvevo.readerlib.garnetec.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio-jack transport over the Pure Data modem: a frame goes out as the modem's symbols (three base-8 digits a
 * byte) to the reader at the jack, and the reader's answer (four digits a byte) comes back to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class UbidreamsAudioTransportTest {

    private volatile byte[] mHeard;

    @After
    public void unplug() {
        PdBase.plug(null);
    }

    @Test
    public void frameGoesToTheReaderAtTheJackAndItsAnswerComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true); // a reader plugged in
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class),
                Robolectric.setupService(PdService.class).onBind(new Intent()));
        // the reader at the jack answers each frame with its bytes in reverse order
        PdBase.plug(symbols -> {
            byte[] frame = new byte[symbols.length() / 3];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (byte) (digit(symbols, 3 * i) | digit(symbols, 3 * i + 1) << 3 | digit(symbols, 3 * i + 2) << 6);
            }
            mHeard = frame;
            StringBuilder answer = new StringBuilder();
            for (int i = frame.length - 1; i >= 0; i--) {
                for (int shift = 0; shift < 8; shift += 2) {
                    answer.append((frame[i] >> shift) & 3);
                }
            }
            return answer.toString();
        });

        JackListener listener = new JackListener();
        UbidreamsAudioTransport transport = new UbidreamsAudioTransport(app, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.ready);

        transport.sendData(new byte[]{0x02, 0x00, 0x02, (byte) 0xA5, 0x01, 0x0E, 0x03});
        listener.waitForAnswer();
        transport.cleanup();

        assertArrayEquals(new byte[]{0x02, 0x00, 0x02, (byte) 0xA5, 0x01, 0x0E, 0x03}, mHeard);
        assertArrayEquals(new byte[]{0x03, 0x0E, 0x01, (byte) 0xA5, 0x02, 0x00, 0x02}, listener.received);
    }

    private static int digit(String symbols, int at) {
        return symbols.charAt(at) - '0';
    }
}
