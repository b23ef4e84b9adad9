/*
 * Stand-in for the POS vendor payment library's exception (com.adyen.library), which can't be had here:
 * the app registered itself with the library before.
 */
package com.adyen.library.exceptions;

public class AlreadyRegisteredException extends Exception {

    public AlreadyRegisteredException(String message) {
        super(message);
    }
}
