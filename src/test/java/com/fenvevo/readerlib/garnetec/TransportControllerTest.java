package com.fenvevo.readerlib.garnetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.garnetec.model.GarneTecUnsolicitedMessage;
import com.fenvevo.readerlib.garnetec.transport.GarneTecTransport;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.utils.HexUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The acknowledge / resend / timeout rules of the reader protocol, on the bytes the reader sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportControllerTest {

    private static final int SEQ = 7;
    private static final byte[] COMMAND = frame(SEQ, "0101C1C2");

    private final EventBus mBus = EventBus.builder().build();
    private final Events mEvents = new Events();
    private final List<byte[]> mSent = new ArrayList<>();
    private final List<GarneTecReaderError> mTransportErrors = new ArrayList<>();
    private byte[] mResult;
    private GarneTecReaderError mError;
    private TransportController mController;

    public static class Events {
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void on(ReaderQualityIndicatorEvent event) {
            received.add(event);
        }

        @Subscribe
        public void on(GarneTecUnsolicitedMessage message) {
            received.add(message);
        }
    }

    private void start(ConnectionMode mode) {
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), mBus, false);
        if (!mBus.isRegistered(mEvents)) {
            mBus.register(mEvents);
        }
        ReaderParameters parameters = new ReaderParameters.Builder()
                .setConnectionMode(mode)
                .setReaderType(ReaderType.GARNETEC_GMX)
                .create();
        mController = new TransportController(RuntimeEnvironment.getApplication(), parameters,
                new TransportController.TransportControllerListener() {
                    @Override
                    public void onTransportReady() {
                    }

                    @Override
                    public void onTransportError(GarneTecReaderError error) {
                        mTransportErrors.add(error);
                    }
                });
        mController.setYouTransactorService(new GarneTecTransport() {
            @Override
            public void sendData(byte[] data) {
                mSent.add(data);
            }

            @Override
            public void disconnect() {
            }

            @Override
            public void cleanup() {
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        });
    }

    private void startAndSend(ConnectionMode mode) {
        start(mode);
        mController.onTransportReady();
        send(COMMAND);
    }

    private void send(byte[] command) {
        mController.sendData(command, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mResult = result;
            }

            @Override
            public void onError(GarneTecReaderError error) {
                mError = error;
            }
        }, 3000);
    }

    @After
    public void stop() {
        if (mController != null) {
            mController.stop();
        }
        CardReaderManager.destroy();
    }

    /** A frame as the reader sends it: the raw command is [length][sequence number][payload]. */
    private static byte[] frame(int seq, String payloadHex) {
        byte[] payload = HexUtils.stringToBytes(payloadHex);
        return Utils.getFramedCommand(Utils.concatByteArrays(Utils.getBlockLengthBytes(payload.length),
                new byte[]{(byte) seq}, payload), seq);
    }

    private Thread sendOnThread(byte[] command) throws InterruptedException {
        Thread thread = new Thread(() -> send(command));
        thread.setDaemon(true);
        thread.start();
        while (thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        return thread;
    }

    private static byte[] ack(int seq) {
        return frame(seq, "80010000");
    }

    private static byte[] nack(int seq) {
        return frame(seq, "8001FFF8");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ackThenResponseDeliversTheResponseWithoutFrameAndItsQuality() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        assertArrayEquals(COMMAND, mSent.get(0));

        mController.onReceive(ack(SEQ));
        assertEquals(TransportState.WAIT_FOR_RESPONSE, mController.getTransportState());
        byte[] response = frame(SEQ, "01010000C10101");
        mController.onReceive(response);
        idle();

        assertArrayEquals(Utils.removeFrame(response), mResult);
        assertEquals(TransportState.IDLE, mController.getTransportState());
        ReaderQualityIndicator quality = ((ReaderQualityIndicatorEvent) mEvents.received.get(0)).getReaderQualityIndicator();
        assertEquals(1, quality.getAckRecv());
        assertEquals(0, quality.getResend());
        assertEquals(Utils.removeFrame(response).length, quality.getRspLength());
        assertEquals("01", quality.getModuleId());
    }

    @Test
    public void responseWithoutAckEndsTheAckTimeoutToo() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        byte[] response = frame(SEQ, "01010000");
        mController.onReceive(response);
        passMs(2500 + 50 * COMMAND.length);

        assertArrayEquals(Utils.removeFrame(response), mResult);
        assertEquals(List.of(), mTransportErrors);
    }

    @Test
    public void twoSendersWaitingForTheReaderGoOneAfterTheOther() throws InterruptedException {
        start(ConnectionMode.BLUETOOTH_SMART);
        Thread first = sendOnThread(COMMAND);
        Thread second = sendOnThread(frame(SEQ + 1, "0101C1"));
        mController.onTransportReady();
        while (first.isAlive() && second.isAlive()) {
            Thread.sleep(10);
        }

        int seq = mSent.get(0)[3];
        mController.onReceive(ack(seq));
        mController.onReceive(frame(seq, "01010000"));
        first.join(2000);
        second.join(2000);
        assertEquals(2, mSent.size());
    }

    @Test
    public void nackResendsTheCommandTwiceThenFails() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(ack(SEQ));
        mController.onReceive(frame(SEQ, "01010000"));
        idle();
        mEvents.received.clear();
        byte[] next = frame(SEQ + 1, "0101C1");
        send(next);

        // a NACK names the last frame the reader acknowledged
        mController.onReceive(nack(SEQ));
        idle();
        mController.onReceive(nack(SEQ));
        idle();
        assertEquals(4, mSent.size());
        assertArrayEquals(next, mSent.get(3));
        assertNull(mError);

        mController.onReceive(nack(SEQ));
        idle();
        assertEquals(4, mSent.size());
        assertEquals(GarneTecReaderError.TRANSMISSION_ERROR, mError);
        assertEquals(TransportState.IDLE, mController.getTransportState());
        ReaderQualityIndicator quality = ((ReaderQualityIndicatorEvent) mEvents.received.get(0)).getReaderQualityIndicator();
        assertEquals(3, quality.getNackRecv());
        assertEquals(2, quality.getResend());
        assertEquals(0, quality.getErrorRecv());
    }

    @Test
    public void missingAckResendsAfterTheAckTimeout() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        long ackTimeout = 2500 + 50 * COMMAND.length;

        passMs(ackTimeout - 10);
        assertEquals(1, mSent.size());
        passMs(20);
        assertEquals(2, mSent.size());
        assertArrayEquals(COMMAND, mSent.get(1));
    }

    @Test
    public void missingResponseIsAskedForWithNacksThenFails() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(ack(SEQ));

        for (int i = 1; i <= 3; i++) {
            passMs(3000);
            assertEquals(1 + i, mSent.size());
            assertArrayEquals(nack(SEQ), mSent.get(i));
        }
        assertNull(mError);
        passMs(3000);
        assertEquals(GarneTecReaderError.TRANSMISSION_ERROR, mError);
    }

    @Test
    public void brokenFramesAreResentOverBluetoothButWaitedOutOnTheCable() {
        byte[] broken = ack(SEQ);
        broken[broken.length - 2] ^= 0x01;

        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(broken);
        idle();
        assertEquals(2, mSent.size());
        mController.stop();
        CardReaderManager.destroy();
        mSent.clear();

        startAndSend(ConnectionMode.CABLE);
        mController.onReceive(broken);
        mController.onReceive(ack(SEQ));
        assertEquals(TransportState.WAIT_FOR_ACK, mController.getTransportState());
        passMs(Utils.getBrokenMessageTimeoutMS(broken));
        assertEquals(2, mSent.size());
        mController.onReceive(ack(SEQ));
        assertEquals(TransportState.WAIT_FOR_RESPONSE, mController.getTransportState());
    }

    @Test
    public void readerErrorsEndTheCommand() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(ack(SEQ));
        mController.onReceive(frame(SEQ, "0101FF4D"));
        assertEquals(GarneTecReaderError.NOT_ALLOWED, mError);
        mController.stop();
        CardReaderManager.destroy();

        mError = null;
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(frame(SEQ + 1, "8000FF25"));
        assertEquals(GarneTecReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE, mError);
        mController.stop();
        CardReaderManager.destroy();

        mError = null;
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        byte[] generalError = frame(SEQ + 1, "8000FF01");
        mController.onReceive(generalError);
        assertArrayEquals(Utils.removeFrame(generalError), mResult);
        assertNull(mError);
    }

    @Test
    public void readerErrorEndsTheCommandsTimeoutsToo() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(ack(SEQ));
        mController.onReceive(frame(SEQ, "0101FF4D"));
        passMs(3000);

        assertEquals(GarneTecReaderError.NOT_ALLOWED, mError);
        assertEquals(List.of(), mTransportErrors);
    }

    @Test
    public void frameWithAnotherSequenceNumberCountsAsBroken() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(ack(SEQ + 1));
        idle();
        assertEquals(TransportState.WAIT_FOR_ACK, mController.getTransportState());
        assertEquals(2, mSent.size());
    }

    @Test
    public void unsolicitedMessageGoesOnTheBus() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onReceive(ack(SEQ));
        mController.onReceive(frame(SEQ, "810502"));
        idle();

        assertEquals(2, ((GarneTecUnsolicitedMessage) mEvents.received.get(0)).getNotificationId());
        assertNull(mResult);
        assertEquals(TransportState.WAIT_FOR_RESPONSE, mController.getTransportState());
    }

    @Test
    public void transportFailuresReachTheCommandOrTheListener() {
        startAndSend(ConnectionMode.BLUETOOTH_SMART);
        mController.onTransportDisconnected();
        assertEquals(GarneTecReaderError.TRANSPORT_DISCONNECTED, mError);
        mController.stop();
        CardReaderManager.destroy();

        start(ConnectionMode.BLUETOOTH_SMART);
        mController.installInitTimeout();
        passMs(5000);
        assertEquals(List.of(GarneTecReaderError.TRANSPORT_ERROR), mTransportErrors);
    }
}
