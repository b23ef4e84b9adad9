/*
 * Stand-in for the RT thermal printer SDK: told when a printer connection changes state (1 = connected).
 */
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

public interface PrinterObserver {

    void printerObserverCallback(PrinterInterface printerInterface, int state);
}
