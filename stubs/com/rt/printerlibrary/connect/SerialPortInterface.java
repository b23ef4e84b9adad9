/*
 * Stand-in for the RT thermal printer SDK: the serial port connection to the iMachine's printer. No serial port can
 * be had here, so the bytes written to the port are kept, in order, in place of a paper roll (all ports share it).
 * Opening the port tells the observers of PrinterObserverManager that the printer is connected (state 1).
 */
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.observer.PrinterObserverManager;

import java.io.ByteArrayOutputStream;

public class SerialPortInterface implements PrinterInterface {

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Object configObject;

    @Override
    public void setConfigObject(Object configObject) {
        this.configObject = configObject;
    }

    @Override
    public void connect(Object configObject) throws Exception {
        if (configObject == null) {
            throw new IllegalArgumentException("no serial port configuration");
        }
        this.configObject = configObject;
        PrinterObserverManager.getInstance().notifyObservers(this, 1);
    }

    @Override
    public void writeMsg(byte[] data) {
        synchronized (printed) {
            printed.write(data, 0, data.length);
        }
    }

    /** The bytes written to the serial port so far. */
    public static byte[] printed() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }
}
