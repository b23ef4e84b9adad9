/*
 * Stand-in for the RT thermal printer SDK: the serial port configuration. The stand-in port needs no settings,
 * so the default configuration is a plain instance.
 */
package com.rt.printerlibrary.bean;

public class SerialPortConfigBean {

    public SerialPortConfigBean getDefaultConfig() {
        return new SerialPortConfigBean();
    }
}
