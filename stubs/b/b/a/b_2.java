/*
 * Stand-in for the audio-jack chip-reader SDK (package b.b.a): the reader at the audio jack.
 * No audio-jack reader can be had here, so every exchange with it finds no reader answering and ends
 * in the SDK's reader error (c_2); what was last sent and received is kept as the SDK does.
 * Firmware files are read as they are. Only the members the callers use are here.
 */
package b.b.a;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class b_2 {

    /** Error code of an exchange that got no answer from a reader. */
    public static final int NO_ANSWER = 1;

    /** Battery state. */
    public static class a_2 {
        public int b;
    }

    /** Result of waiting for a card and resetting the EMV kernel. */
    public static class b_3 {
        public Integer a;
    }

    /** Card data read from a magnetic stripe or chip. */
    public static class d_2 {
        public String a;
        public String b;
        public int c;
        public int d;
        public byte[] f;
    }

    /** A firmware file. */
    public static class e_2 {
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

    private final Context mContext;
    private byte[] mLastSent;
    private byte[] mLastReceived;
    private int mLastRetries;

    b_2(Context context) {
        mContext = context;
    }

    public static e_2 a(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        e_2 info = new e_2();
        info.f = out.toByteArray();
        return info;
    }

    private byte[] exchange(byte[] request) throws c_2 {
        mLastSent = request;
        mLastReceived = null;
        mLastRetries = 0;
        throw new c_2(NO_ANSWER, "No reader answers at the audio jack");
    }

    public void a(e_2 firmware, j_2 progress) throws IOException {
        exchange(firmware.f);
    }

    /** Close. */
    public void b() {
    }

    /** Process a message. */
    public byte[] b(byte[] request) throws IOException {
        return exchange(request);
    }

    /** Wait for a card, then reset EMV. */
    public b_3 b(int waitMs) throws IOException {
        exchange(new byte[0]);
        return null;
    }

    /** Enter protected mode. */
    public byte[] c() throws IOException {
        return exchange(new byte[0]);
    }

    /** Battery. */
    public a_2 d() throws IOException {
        exchange(new byte[0]);
        return null;
    }

    /** Card info. */
    public d_2 e() throws IOException {
        exchange(new byte[0]);
        return null;
    }

    /** Identification. */
    public f_2 f() throws IOException {
        exchange(new byte[0]);
        return null;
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
        exchange(new byte[0]);
        return null;
    }

    /** Power off. */
    public void k() throws IOException {
        exchange(new byte[0]);
    }

    /** Power on. */
    public void l() throws IOException {
        exchange(new byte[0]);
    }
}
