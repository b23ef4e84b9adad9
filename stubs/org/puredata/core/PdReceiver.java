/*
 * Stand-in for Pure Data for Android (libpd), which is not on Maven Central: receives what a Pd patch sends.
 * Only the members the reader library's audio modem uses.
 */
package org.puredata.core;

public interface PdReceiver {

    void print(String s);

    void receiveBang(String source);

    void receiveFloat(String source, float x);

    void receiveSymbol(String source, String symbol);

    void receiveList(String source, Object... args);

    void receiveMessage(String source, String symbol, Object... args);
}
