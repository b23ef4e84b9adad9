/*
 * Stand-in for the RT thermal printer SDK (com.rt.printerlibrary), which DeviceImachine uses to reach the printer
 * of the iMachine terminal over its serial port: a connection to a printer, configured with a config object.
 */
package com.rt.printerlibrary.connect;

public interface PrinterInterface {

    void setConfigObject(Object configObject);

    void connect(Object configObject) throws Exception;

    void writeMsg(byte[] data);
}
