/*
 * Stand-in for the device SDK that the system service "sinfone_sdk" gives on the iMachine terminal; PrinterPowerUtil
 * switches the printer's power through its IO pins. It keeps the level last set on each pin.
 */
package com.sinfone;

import java.util.HashMap;
import java.util.Map;

public class Sdk {

    private final Map<Integer, Integer> levels = new HashMap<>();

    public void setIo(int pin, int direction, int level) {
        levels.put(pin, level);
    }
}
