/*
 * Stand-in for a PIN+ card reader, which can't be had here. It sits behind the reader library's own
 * transport interface (GarneTecTransport) in place of the Bluetooth Smart or audio-jack link, and plays
 * the reader's side of the framed protocol: [STX][length][sequence number][payload][CRC16][ETX].
 * For each frame it gets it answers on the link's own thread, as the Bluetooth receiver thread does: a NACK for a frame that
 * does not check out (naming the last frame it acknowledged), else an ACK and then a response frame with the
 * same sequence number, built from the
 * command: get-device-info (01 01 + tags) answers the asked tags from the reader's own data (TLV), echo
 * (01 FE + length + data) answers the data repeated to the asked length, any other command answers
 * [module][command] with status 0000. A NACK from the app makes it send its last response again.
 * The card part (commands as the transaction gateway sends them): card status (03 01) and wait for card (03 02)
 * answer the card status byte (41: chip card in; wait for card with no card in answers the timeout FFFE), display
 * text (01 0B + text) shows the text (display()), enter protected session (02 01) answers the key serial number
 * (the serial number C7 and a session counter) and opens the session, leave protected mode (02 02) closes it.
 * In the session the gateway's protected frames ([length | 80][sequence number][crypto header][payload][MAC])
 * carry the card command (03 10 + APDU), which goes to the card put in (insert) and is answered in a protected
 * frame with the card's answer; outside the session 03 10 answers "not allowed" (FF4D). This stand-in has no keys:
 * protected payloads travel in clear and the MAC is zeros.
 * Firmware: prepare file load (02 08 + signature and file header; in this stand-in the header is the new firmware's
 * version, 4 bytes as device-info tag C1, then the signature) starts a file, load file (02 09 + last-block flag +
 * length + data) adds a block to it (firmware()); with the last block the reader installs it: its device info then
 * reports the new version (C1) on the next connection. Load file without a prepared file answers "not allowed" (FF4D).
 */
package pinplusreader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fenvevo.readerlib.garnetec.transport.GarneTecTransport;
import com.fenvevo.readerlib.garnetec.transport.TransportListener;
import com.fenvevo.readerlib.utils.CRC16;

import emvcard.EmvCard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class PinPlusReader implements GarneTecTransport {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int HEADER_LENGTH = 4; // STX, two length bytes, sequence number
    private static final int PROTECTION_LENGTH = 5; // crypto header, MAC

    private final TransportListener mListener;
    private final Map<Integer, byte[]> mDeviceInfo;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The link's own thread, on which the reader's frames arrive (as a Bluetooth receiver thread delivers them). */
    private final Handler mLink;
    private boolean mConnected;
    private byte[] mLastResponse;
    private int mLastAcknowledged;
    private EmvCard mCard;
    private String mDisplay = "";
    private boolean mProtected;
    private int mSessions;
    private byte[] mNewVersion;
    private final ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();

    /**
     * @param listener   the transport's listener (the library's TransportController)
     * @param deviceInfo the reader's own data, by device-info tag (0xC1..0xCE)
     */
    public PinPlusReader(TransportListener listener, Map<Integer, byte[]> deviceInfo) {
        mListener = listener;
        mDeviceInfo = deviceInfo;
        HandlerThread link = new HandlerThread("PinPlus-Link");
        link.start();
        mLink = new Handler(link.getLooper());
    }

    /** The reader comes up: the link reports it ready. */
    public void connect() {
        mConnected = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTransportReady();
            }
        });
    }

    /** A card is put into the reader (null takes it out). */
    public synchronized void insert(EmvCard card) {
        mCard = card;
    }

    /** The firmware data loaded with load file since the last prepare file load. */
    public synchronized byte[] firmware() {
        return mFirmware.toByteArray();
    }

    /** The text the reader shows. */
    public synchronized String display() {
        return mDisplay;
    }

    @Override
    public synchronized void sendData(byte[] frame) {
        if (!mConnected) {
            return;
        }
        int length = frame.length < HEADER_LENGTH + 3 ? -1 : ((frame[1] & 0x3F) << 8) | (frame[2] & 0xFF);
        boolean isProtected = frame.length > 1 && (frame[1] & 0x80) != 0;
        int extra = isProtected ? PROTECTION_LENGTH : 0;
        if (length < 0 || !checks(frame, length + extra)) {
            answer(frame(mLastAcknowledged, new byte[]{(byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xF8}));
            return;
        }
        int sequenceNumber = frame[3] & 0xFF;
        byte[] payload = new byte[length];
        System.arraycopy(frame, HEADER_LENGTH + (isProtected ? 1 : 0), payload, 0, length);
        if (isProtected) {
            answer(frame(sequenceNumber, new byte[]{(byte) 0x80, 0x01, 0x00, 0x00}));
            mLastAcknowledged = sequenceNumber;
            mLastResponse = protectedFrame(sequenceNumber, frame[HEADER_LENGTH], respond(payload, true));
            answer(mLastResponse);
            return;
        }

        if (isNack(payload)) {
            if (mLastResponse != null) {
                answer(mLastResponse);
            }
            return;
        }
        answer(frame(sequenceNumber, new byte[]{(byte) 0x80, 0x01, 0x00, 0x00}));
        mLastAcknowledged = sequenceNumber;
        mLastResponse = frame(sequenceNumber, respond(payload, false));
        answer(mLastResponse);
    }

    private boolean checks(byte[] frame, int length) {
        if ((frame[0] & 0xFF) != STX || frame.length != HEADER_LENGTH + length + 3
                || (frame[frame.length - 1] & 0xFF) != ETX) {
            return false;
        }
        CRC16 crc = new CRC16();
        crc.update(frame, 1, 3 + length);
        byte[] expected = crc.toByteArray();
        return frame[HEADER_LENGTH + length] == expected[0] && frame[HEADER_LENGTH + length + 1] == expected[1];
    }

    private static boolean isNack(byte[] payload) {
        return payload.length >= 4 && (payload[0] & 0xFF) == 0x80 && payload[1] == 0x01
                && (payload[2] & 0xFF) == 0xFF && (payload[3] & 0xFF) == 0xF8;
    }

    private byte[] respond(byte[] command, boolean isProtected) {
        int module = command[0] & 0xFF;
        int commandId = command.length > 1 ? command[1] & 0xFF : 0;
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(module);
        response.write(commandId);
        int card = mCard == null ? 0x00 : 0x41;
        if (module == 0x03 && commandId == 0x02 && mCard == null) {
            response.write(0xFF);
            response.write(0xFE);
            return response.toByteArray();
        }
        if ((module == 0x03 && commandId == 0x10 && !(isProtected && mProtected))
                || (module == 0x02 && commandId == 0x09 && mNewVersion == null)) {
            response.write(0xFF);
            response.write(0x4D);
            return response.toByteArray();
        }
        response.write(0x00);
        response.write(0x00);
        if (module == 0x03 && (commandId == 0x01 || commandId == 0x02)) {
            response.write(card);
        } else if (module == 0x03 && commandId == 0x10) {
            byte[] answer = mCard == null ? new byte[]{0x6F, 0x00} : mCard.transmit(Arrays.copyOfRange(command, 2, command.length));
            response.write(answer, 0, answer.length);
        } else if (module == 0x01 && commandId == 0x0B) {
            mDisplay = new String(command, 2, command.length - 2, StandardCharsets.ISO_8859_1);
        } else if (module == 0x02 && commandId == 0x01) {
            mProtected = true;
            mSessions++;
            byte[] serial = mDeviceInfo.get(0xC7);
            if (serial != null) {
                response.write(serial, 0, serial.length);
            }
            response.write(mSessions >> 24);
            response.write(mSessions >> 16);
            response.write(mSessions >> 8);
            response.write(mSessions);
        } else if (module == 0x02 && commandId == 0x02) {
            mProtected = false;
        } else if (module == 0x02 && commandId == 0x08) {
            mNewVersion = Arrays.copyOfRange(command, 2, 6);
            mFirmware.reset();
        } else if (module == 0x02 && commandId == 0x09) {
            mFirmware.write(command, 5, command.length - 5);
            if (command[2] == 0x01) {
                mDeviceInfo.put(0xC1, mNewVersion);
                mNewVersion = null;
            }
        } else if (module == 0x01 && commandId == 0x01) {
            for (int i = 2; i < command.length; i++) {
                int tag = command[i] & 0xFF;
                byte[] value = mDeviceInfo.get(tag);
                if (value != null) {
                    response.write(tag);
                    response.write(value.length);
                    response.write(value, 0, value.length);
                }
            }
        } else if (module == 0x01 && commandId == 0xFE && command.length >= 4) {
            int responseLength = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
            int dataLength = command.length - 4;
            for (int i = 0; i < responseLength && dataLength > 0; i++) {
                response.write(command[4 + i % dataLength]);
            }
        }
        return response.toByteArray();
    }

    private static byte[] protectedFrame(int sequenceNumber, byte cryptoHeader, byte[] payload) {
        byte[] frame = new byte[HEADER_LENGTH + 1 + payload.length + 4 + 3];
        frame[0] = STX;
        frame[1] = (byte) (0x80 | (payload.length >> 8));
        frame[2] = (byte) payload.length;
        frame[3] = (byte) sequenceNumber;
        frame[HEADER_LENGTH] = cryptoHeader;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH + 1, payload.length);
        CRC16 crc = new CRC16();
        crc.update(frame, 1, frame.length - 4);
        byte[] checksum = crc.toByteArray();
        frame[frame.length - 3] = checksum[0];
        frame[frame.length - 2] = checksum[1];
        frame[frame.length - 1] = ETX;
        return frame;
    }

    private static byte[] frame(int sequenceNumber, byte[] payload) {
        byte[] frame = new byte[HEADER_LENGTH + payload.length + 3];
        frame[0] = STX;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        frame[3] = (byte) sequenceNumber;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        CRC16 crc = new CRC16();
        crc.update(frame, 1, 3 + payload.length);
        byte[] checksum = crc.toByteArray();
        frame[HEADER_LENGTH + payload.length] = checksum[0];
        frame[HEADER_LENGTH + payload.length + 1] = checksum[1];
        frame[frame.length - 1] = ETX;
        return frame;
    }

    private void answer(final byte[] frame) {
        mLink.post(new Runnable() {
            @Override
            public void run() {
                mListener.onReceive(frame);
            }
        });
    }

    @Override
    public void disconnect() {
        mConnected = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTransportDisconnected();
            }
        });
    }

    @Override
    public void cleanup() {
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }
}
