/*
 * Stand-in for the RT thermal printer SDK: makes a thermal printer.
 */
package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.printer.RTPrinter;

public class ThermalPrinterFactory {

    public RTPrinter create() {
        return new RTPrinter();
    }
}
