/*
 * Stand-in for the RT thermal printer SDK: a printer that sends bytes over the connection it is given.
 */
package com.rt.printerlibrary.printer;

import com.rt.printerlibrary.connect.PrinterInterface;

public class RTPrinter {

    private PrinterInterface printerInterface;

    public void setPrinterInterface(PrinterInterface printerInterface) {
        this.printerInterface = printerInterface;
    }

    public void connect(Object configObject) throws Exception {
        printerInterface.connect(configObject);
    }

    public void writeMsgAsync(byte[] data) {
        printerInterface.writeMsg(data);
    }
}
