/*
 * Stand-in for Pure Data for Android (libpd), which is not on Maven Central: the Pd engine.
 * It keeps the receiver, the subscriptions and the open patches. It has no native Pd engine and no audio
 * jack behind it, so a message sent to a patch goes out to no reader and nothing comes back.
 */
package org.puredata.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PdBase {

    private static PdReceiver sReceiver;
    private static final Set<String> sSubscriptions = new HashSet<>();
    private static final Map<Integer, File> sPatches = new HashMap<>();
    private static int sNextHandle = 1;

    private PdBase() {
    }

    public static synchronized void setReceiver(PdReceiver receiver) {
        sReceiver = receiver;
    }

    public static synchronized int subscribe(String symbol) {
        sSubscriptions.add(symbol);
        return 0;
    }

    public static synchronized int openPatch(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("No such patch: " + file);
        }
        int handle = sNextHandle++;
        sPatches.put(handle, file);
        return handle;
    }

    /**
     * @return 0 when a patch is open to take the message, -1 otherwise (as libpd does for a missing receiver)
     */
    public static synchronized int sendMessage(String receiver, String message, Object... args) {
        return sPatches.isEmpty() ? -1 : 0;
    }

    public static synchronized void release() {
        sReceiver = null;
        sSubscriptions.clear();
        sPatches.clear();
    }
}
