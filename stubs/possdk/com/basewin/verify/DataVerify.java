/*
 * Stand-in for the vendor's report hook com.basewin.verify.DataVerify: it keeps the messages it is
 * given; nothing reads a result from it.
 */
package com.basewin.verify;

import java.util.ArrayList;
import java.util.List;

public class DataVerify {
    private static final DataVerify INSTANCE = new DataVerify();
    public final List<String> messages = new ArrayList<>();

    public static DataVerify a() {
        return INSTANCE;
    }

    public void b() {
    }

    public void c(String msg) {
        messages.add(msg);
    }

    public void d(String msg) {
        messages.add(msg);
    }
}
