/*
 * Stand-in for the RT thermal printer SDK: makes the serial port connection (the name is the SDK's, as the app
 * calls it).
 */
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.connect.SerialPortInterface;

public class SerailPortFactory {

    public PrinterInterface create() {
        return new SerialPortInterface();
    }
}
