/*
 * Stand-in for the POS vendor payment library (com.adyen.library), which can't be had here. CoreState
 * registers the app with it for merchants of that vendor; the stand-in keeps the registrations of this
 * process and refuses a second one under the same name, as the library does.
 */
package com.adyen.library.real;

import android.content.Context;

import com.adyen.library.exceptions.AlreadyRegisteredException;

import java.util.HashSet;
import java.util.Set;

public class LibraryReal {

    private static final Set<String> sRegistered = new HashSet<>();

    public static synchronized void registerLib(Context context, String name) throws AlreadyRegisteredException {
        if (!sRegistered.add(name)) {
            throw new AlreadyRegisteredException(name + " is already registered");
        }
    }
}
