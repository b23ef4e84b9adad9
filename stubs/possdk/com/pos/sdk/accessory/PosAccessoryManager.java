/*
 * Stand-in for the P2000 terminal's accessories (com.pos.sdk.accessory.PosAccessoryManager): the
 * version strings of its parts, the beeper (each beep is recorded), the LEDs (on/off state and
 * flash times), the secure processor's clock and the RF chip's registers.
 */
package com.pos.sdk.accessory;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosAccessoryManager {
    private static final PosAccessoryManager INSTANCE = new PosAccessoryManager();

    /** Version strings by type: 1 SP, 2 MP, 3 AP, 4 HW, 5 SDK, 6 PSN, 7 DSN (serial), 8 DSN2 (KSN), 9 kernel. */
    public final Map<Integer, String> versions = new HashMap<>();
    /** Beeps as {frequency, milliseconds}. */
    public final List<int[]> beeps = new ArrayList<>();
    public final Map<Integer, Boolean> leds = new HashMap<>();
    /** LED flashes as {index, on time, off time}. */
    public final List<int[]> flashes = new ArrayList<>();
    public final Map<Integer, Byte> rfRegisters = new HashMap<>();
    private byte[] dateTime = new byte[7];

    private PosAccessoryManager() {
        versions.put(1, "SP-1.0.0");
        versions.put(2, "MP-1.0.0");
        versions.put(3, "AP-1.0.0");
        versions.put(4, "HW-1.0");
        versions.put(5, "2.0.19_20170101");
        versions.put(6, "PSN0000000001");
        versions.put(7, "P2000SN0000001");
        versions.put(8, "FFFF0000000001000000");
        versions.put(9, "4.9.0");
    }

    public static PosAccessoryManager getDefault() {
        return INSTANCE;
    }

    public String getVersion(int type) {
        return versions.get(type);
    }

    public String getSpVersion() {
        return versions.get(1);
    }

    public int setBeep(boolean on, int frequency, int time) {
        if (on) {
            beeps.add(new int[]{frequency, time});
        }
        return 0;
    }

    public int setLed(int index, boolean on) {
        leds.put(index, on);
        return 0;
    }

    public int setLedFlash(int index, int onTime, int offTime) {
        flashes.add(new int[]{index, onTime, offTime});
        return 0;
    }

    public int setDateTime(byte[] time) {
        dateTime = time.clone();
        return 0;
    }

    public byte[] getDateTime() {
        return dateTime.clone();
    }

    public int setRFRegister(int reg, byte mask, int value) {
        rfRegisters.put(reg, (byte) value);
        return 0;
    }

    /** The RF registers as TLV: E1 { 3D {27, value A}, 3E {27, value B} }. */
    public int getRFRegister(byte[] regs, PosByteArray out) {
        Byte a = rfRegisters.get(0x3D);
        Byte b = rfRegisters.get(0x3E);
        out.buffer = new byte[]{(byte) 0xE1, 8, 0x3D, 2, 0x27, a == null ? (byte) 0xF8 : a, 0x3E, 2, 0x27,
                b == null ? (byte) 0xF8 : b};
        out.len = out.buffer.length;
        return 0;
    }
}
