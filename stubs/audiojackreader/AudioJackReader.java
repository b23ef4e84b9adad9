/*
 * Stand-in for an audio-jack chip-card reader (the kind the audio-jack reader SDK in stubs/b/b/a talks to),
 * which can't be had here. A test builds it with its identity, puts a card in it and plugs it in: plugging
 * in sends the sticky headset-plug broadcast (with microphone) that Android sends for a TRRS plug, and makes it
 * the reader the SDK stand-in reaches. It keeps its power state and takes firmware in blocks: with the last
 * block it runs the new firmware and reports its version.
 * An EMV reader (model with "EMV") also takes an EMV chip card (insertChip, stubs/emvcard): it opens a protected
 * session (answering its key serial number: its serial number and a session counter) in which it passes card
 * commands to the chip; powering off ends the session.
 */
package audiojackreader;

import android.content.Context;
import android.content.Intent;

import emvcard.EmvCard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AudioJackReader {

    private static AudioJackReader sPlugged;

    private final String mModel;
    private String mVersion;
    private final String mSerialNumber;
    private final int mBatteryPercent;
    private Card mCard;
    private EmvCard mChip;
    private boolean mPoweredOn;
    private boolean mInSession;
    private int mSessions;
    private final ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();

    /** A card in the reader: holder, number, expiry and the (encrypted) track data. */
    public static class Card {
        public final String holder;
        public final String number;
        public final int month;
        public final int year;
        public final byte[] data;

        public Card(String holder, String number, int month, int year, byte[] data) {
            this.holder = holder;
            this.number = number;
            this.month = month;
            this.year = year;
            this.data = data;
        }
    }

    public AudioJackReader(String model, String version, String serialNumber, int batteryPercent) {
        mModel = model;
        mVersion = version;
        mSerialNumber = serialNumber;
        mBatteryPercent = batteryPercent;
    }

    public static synchronized void plugIn(Context context, AudioJackReader reader) {
        sPlugged = reader;
        sendPlugState(context, true);
    }

    public static synchronized void unplug(Context context) {
        if (sPlugged != null) {
            sPlugged.mPoweredOn = false;
        }
        sPlugged = null;
        sendPlugState(context, false);
    }

    /** @return the reader at the audio jack, or null */
    public static synchronized AudioJackReader plugged() {
        return sPlugged;
    }

    @SuppressWarnings("deprecation")
    private static void sendPlugState(Context context, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", plugged ? 1 : 0);
        intent.putExtra("microphone", plugged ? 1 : 0);
        context.sendStickyBroadcast(intent);
    }

    public synchronized void insertCard(Card card) {
        mCard = card;
    }

    public synchronized Card getCard() {
        return mCard;
    }

    public synchronized void setPoweredOn(boolean poweredOn) {
        mPoweredOn = poweredOn;
        mInSession &= poweredOn;
    }

    public synchronized void insertChip(EmvCard chip) {
        mChip = chip;
    }

    public synchronized EmvCard getChip() {
        return mChip;
    }

    /** Opens a protected session: the key serial number, the serial number's bytes and the session counter. */
    public synchronized byte[] openSession() {
        mInSession = true;
        mSessions++;
        byte[] serial = mSerialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] ksn = Arrays.copyOf(serial, serial.length + 2);
        ksn[serial.length] = (byte) (mSessions >> 8);
        ksn[serial.length + 1] = (byte) mSessions;
        return ksn;
    }

    public synchronized boolean isInSession() {
        return mInSession;
    }

    /** Takes a block of new firmware; with the last block the reader runs it: its version is then the given one. */
    public synchronized void loadFirmware(byte[] block, boolean last, String version) {
        mFirmware.write(block, 0, block.length);
        if (last) {
            mVersion = version;
        }
    }

    /** @return the firmware loaded so far */
    public synchronized byte[] firmware() {
        return mFirmware.toByteArray();
    }

    public synchronized boolean isPoweredOn() {
        return mPoweredOn;
    }

    public String getModel() {
        return mModel;
    }

    public synchronized String getVersion() {
        return mVersion;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public int getBatteryPercent() {
        return mBatteryPercent;
    }
}
