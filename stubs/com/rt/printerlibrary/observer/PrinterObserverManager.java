/*
 * Stand-in for the RT thermal printer SDK: the observers of printer connections.
 */
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.ArrayList;
import java.util.List;

public class PrinterObserverManager {

    private static final PrinterObserverManager instance = new PrinterObserverManager();

    private final List<PrinterObserver> observers = new ArrayList<>();

    public static PrinterObserverManager getInstance() {
        return instance;
    }

    public synchronized void add(PrinterObserver observer) {
        observers.add(observer);
    }

    public void notifyObservers(PrinterInterface printerInterface, int state) {
        List<PrinterObserver> current;
        synchronized (this) {
            current = new ArrayList<>(observers);
        }
        for (PrinterObserver observer : current) {
            observer.printerObserverCallback(printerInterface, state);
        }
    }
}
