/*
 * Device-model checks for Bluetooth workarounds, and parsing of service UUIDs from Bluetooth LE
 * advertisement bytes. The model checks compare Build.MODEL against fixed lists. The parser walks
 * advertisement records, each a length byte, a type byte and data. It collects 16-bit UUIDs
 * expanded onto the Bluetooth base UUID plus full 128-bit UUIDs, and skips every other record
 * type.
 */
package com.fenvevo.merchant.util;

import android.os.Build;

import com.fenvevo.android.logging.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {
    /**
     * Matched as prefixes of Build.MODEL, so "LG-D855" also covers longer model names that start
     * with it.
     */
    private static String[] sBrokenPhones = new String[]{
            "GT-P5220",
            "GT-I9300",
            "LG-D280",
            "LG-D405",
            "LG-D800",
            "LG-D802",
            "LG-D390n",
            "LG-D855",
            "LG-D855",
            "LG-D620"
    };

    /**
     * Matched with contains, so the entry may appear anywhere in the model name.
     */
    private static String[] sBrokenPhonesMiuraPairing = new String[]{
            "LG-E460",
    };

    /**
     * Checks whether the current phone model needs a Bluetooth device discovery.
     *
     * @return true if BT device needs to be rescanned, false otherwise.
     */
    public static boolean isBTRescanRequiredForDevice() {
        String model = Build.MODEL;
        for (String broken : sBrokenPhones) {
            if (model.startsWith(broken)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMiuraPairingBrokenForDevice() {
        String model = Build.MODEL;
        for (String broken : sBrokenPhonesMiuraPairing) {
            if (model.contains(broken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parse GAP advertisement data matching against service UUIDs.
     */
    public static List<UUID> parseUUIDs(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();

        int offset = 0;
        // Requires at least three remaining bytes (length, type, one data byte). A zero length
        // ends parsing, as does a length longer than the bytes left.
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++] & 0xFF;
            if (len == 0) {
                break;
            }
            if (len > advertisedData.length - offset) {
                break;
            }

            int type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so len > 2 means two data bytes remain. The
                    // bytes are little-endian: 0x0D, 0x18 gives 0x180D, which becomes
                    // 0000180d-0000-1000-8000-00805f9b34fb.
                    while (len > 2) {
                        int uuid16 = (advertisedData[offset++] & 0xFF)
                                + ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
                                uuid16)));
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len > 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16)
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Log.e(e.toString());
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // Skips the data of an unhandled record; one is subtracted because len
                    // includes the type byte already read.
                    offset += (len - 1);
                    break;
            }
        }
        return uuids;
    }
}
