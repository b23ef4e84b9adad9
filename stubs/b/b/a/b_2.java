/*
 * Stand-in for the audio-jack chip-reader SDK (package b.b.a): the reader at the audio jack.
 * It talks to the reader stand-in plugged in at the jack (stubs/audiojackreader): power on and off, identity,
 * serial number, battery, the card in the reader, firmware in blocks with progress. With no reader plugged in,
 * or with the reader off, an exchange ends in the SDK's reader error (c_2). The EMV exchanges: waiting for a card
 * answers 0 with a chip card in the reader and 9 without; entering protected mode opens the reader's session and
 * answers its key serial number; a message in the session is a card command for the chip, answered by the chip
 * (outside the session: NOT_ALLOWED; without a chip: NO_CARD). What was last sent and received is kept as the SDK
 * does. Only the members the callers use are here.
 */
package b.b.a;

import android.content.Context;

import audiojackreader.AudioJackReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class b_2 {

    /** Error code: no reader answers. */
    public static final int NO_ANSWER = 1;
    /** Error code: the reader holds no card. */
    public static final int NO_CARD = 3;
    /** Error code: a message outside the protected session. */
    public static final int NOT_ALLOWED = 4;
    private static final int CARD_INSERTED = 0;
    private static final int CARD_MISSING = 9;

    private static final int FIRMWARE_BLOCK_SIZE = 256;

    /** Battery state. */
    public static class a_2 {
        public int b;
    }

    /** Result of waiting for a card and resetting the EMV kernel. */
    public static class b_3 {
        public Integer a;
    }

    /** Card data read from the card. */
    public static class d_2 {
        public String a;
        public String b;
        public int c;
        public int d;
        public byte[] f;
    }

    /** A firmware file. */
    public static class e_2 {
        /** The header: the file's first line. */
        public byte[] a;
        /** The version the header names. */
        public String c;
        /** The name the header gives. */
        public String d;
        public byte[] f;
    }

    /** Identification of the reader: model and version. */
    public static class f_2 {
        public String a;
        public String b;
    }

    /** Progress of a firmware update; returning true cancels it. */
    public interface j_2 {
        boolean onDataSend(int sent, int total);
    }

    private byte[] mLastSent;
    private byte[] mLastReceived;
    private int mLastRetries;

    b_2(Context context) {
    }

    public static e_2 a(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // A firmware file of this stand-in: a header line "<name> <version>", then the firmware data.
        byte[] file = out.toByteArray();
        int end = 0;
        while (end < file.length && file[end] != '\n') {
            end++;
        }
        e_2 info = new e_2();
        info.a = Arrays.copyOfRange(file, 0, end);
        String[] header = new String(info.a, java.nio.charset.StandardCharsets.US_ASCII).trim().split(" ", 2);
        info.d = header[0];
        info.c = header.length > 1 ? header[1] : null;
        info.f = Arrays.copyOfRange(file, Math.min(end + 1, file.length), file.length);
        return info;
    }

    private AudioJackReader reader(byte[] sent, boolean mustBeOn) throws c_2 {
        mLastSent = sent;
        mLastReceived = null;
        mLastRetries = 0;
        AudioJackReader reader = AudioJackReader.plugged();
        if (reader == null || (mustBeOn && !reader.isPoweredOn())) {
            throw new c_2(NO_ANSWER, "No reader answers at the audio jack");
        }
        return reader;
    }

    /** Update the firmware, block by block: the progress (bytes sent so far) before each block may cancel it. */
    public void a(e_2 firmware, j_2 progress) throws IOException {
        AudioJackReader reader = reader(new byte[0], true);
        int total = firmware.f.length;
        for (int sent = 0; sent < total; ) {
            if (progress.onDataSend(sent, total)) {
                return;
            }
            int block = Math.min(FIRMWARE_BLOCK_SIZE, total - sent);
            mLastSent = Arrays.copyOfRange(firmware.f, sent, sent + block);
            sent += block;
            reader.loadFirmware(mLastSent, sent == total, firmware.c);
        }
    }

    /** Close. */
    public void b() {
    }

    /** Process a message. */
    public byte[] b(byte[] request) throws IOException {
        AudioJackReader reader = reader(request, true);
        if (!reader.isInSession()) {
            throw new c_2(NOT_ALLOWED, "Not in protected mode");
        }
        if (reader.getChip() == null) {
            throw new c_2(NO_CARD, "No card in the reader");
        }
        mLastReceived = reader.getChip().transmit(request);
        return mLastReceived;
    }

    /** Wait for a card, then reset EMV. */
    public b_3 b(int waitMs) throws IOException {
        b_3 result = new b_3();
        result.a = reader(new byte[0], true).getChip() != null ? CARD_INSERTED : CARD_MISSING;
        return result;
    }

    /** Enter protected mode. */
    public byte[] c() throws IOException {
        mLastReceived = reader(new byte[0], true).openSession();
        return mLastReceived;
    }

    /** Battery. */
    public a_2 d() throws IOException {
        a_2 battery = new a_2();
        battery.b = reader(new byte[0], true).getBatteryPercent();
        return battery;
    }

    /** Card info. */
    public d_2 e() throws IOException {
        AudioJackReader.Card card = reader(new byte[0], true).getCard();
        if (card == null) {
            throw new c_2(NO_CARD, "No card in the reader");
        }
        d_2 info = new d_2();
        info.a = card.holder;
        info.b = card.number;
        info.c = card.month;
        info.d = card.year;
        info.f = card.data;
        mLastReceived = card.data;
        return info;
    }

    /** Identification. */
    public f_2 f() throws IOException {
        AudioJackReader reader = reader(new byte[0], true);
        f_2 ident = new f_2();
        ident.a = reader.getModel();
        ident.b = reader.getVersion();
        return ident;
    }

    /** Last received data. */
    public byte[] g() {
        return mLastReceived;
    }

    /** Retries of the last exchange. */
    public int h() {
        return mLastRetries;
    }

    /** Last sent data. */
    public byte[] i() {
        return mLastSent;
    }

    /** Serial number. */
    public String j() throws IOException {
        return reader(new byte[0], true).getSerialNumber();
    }

    /** Power off. */
    public void k() throws IOException {
        reader(new byte[0], false).setPoweredOn(false);
    }

    /** Power on. */
    public void l() throws IOException {
        reader(new byte[0], false).setPoweredOn(true);
    }
}
