/*
 * Stand-in for the terminal's tty driver (com.odm.tty.TtyDevice): a serial line whose far end is
 * reachable from the test: what the app writes lands in `written`, what the far end sends with
 * farEndSends() is what ttyReadBlock reads. Only the two gadget ports exist.
 */
package com.odm.tty;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class TtyDevice {
    private static final Map<String, TtyDevice> devices = new HashMap<>();

    private final String path;
    private boolean opened;
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> incoming = new ArrayDeque<>();
    public int baudRate;

    public TtyDevice(String path) {
        this.path = path;
        devices.put(path, this);
    }

    public static TtyDevice get(String path) {
        return devices.get(path);
    }

    public synchronized void farEndSends(byte[] data) {
        for (byte b : data) {
            incoming.add(b);
        }
    }

    public int ttyOpen(int flags) {
        if (!path.equals("/dev/ttyGS0") && !path.equals("/dev/ttyGS1")) {
            return -2;
        }
        opened = true;
        return 0;
    }

    public int ttyClose() {
        if (!opened) {
            return -1;
        }
        opened = false;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public int ttyInit(int baudRate, byte dataBits, byte parity, byte stopBits) {
        this.baudRate = baudRate;
        return opened ? 0 : -1;
    }

    public int ttyUsbInit(boolean on) {
        return opened ? 0 : -1;
    }

    public int ttyWrite(byte[] data) {
        written.write(data, 0, data.length);
        return data.length;
    }

    public synchronized int ttyReadBlock(byte[] buffer) {
        int n = 0;
        while (n < buffer.length && !incoming.isEmpty()) {
            buffer[n++] = incoming.poll();
        }
        return n;
    }
}
