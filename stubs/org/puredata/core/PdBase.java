/*
 * Stand-in for Pure Data for Android (libpd), which is not on Maven Central: the Pd engine.
 * It keeps the receiver, the subscriptions and the open patches. It has no native Pd engine; it plays the reader
 * library's audio-modem patch: on loading, the patch prints "ready"; a symbol string sent to "message-to-encode" is
 * played at the audio jack (on the engine's own thread): the patch prints it once it is out, and what is plugged in at
 * the jack (plug) hears it and may answer, which the patch sends to the subscribers of "message-received".
 * With nothing plugged in, nothing comes back.
 */
package org.puredata.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdBase {

    private static PdReceiver sReceiver;
    private static final Set<String> sSubscriptions = new HashSet<>();
    private static final Map<Integer, File> sPatches = new HashMap<>();
    private static int sNextHandle = 1;
    private static Jack sJack;
    private static final ExecutorService sAudio = Executors.newSingleThreadExecutor();

    /** What is plugged in at the audio jack: hears the symbols the modem plays, answers symbols or null. */
    public interface Jack {
        String hear(String symbols);
    }

    /** Plugs something in at the audio jack (null unplugs). */
    public static synchronized void plug(Jack jack) {
        sJack = jack;
    }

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
        if (sReceiver != null) {
            sReceiver.print("ready");
        }
        return handle;
    }

    /**
     * @return 0 when a patch is open to take the message, -1 otherwise (as libpd does for a missing receiver)
     */
    public static synchronized int sendMessage(String receiver, String message, Object... args) {
        if (sPatches.isEmpty()) {
            return -1;
        }
        if ("message-to-encode".equals(receiver)) {
            final PdReceiver pd = sReceiver;
            final Jack jack = sJack;
            sAudio.execute(() -> {
                if (pd != null) {
                    pd.print(message);
                }
                String answer = jack == null ? null : jack.hear(message);
                if (answer != null && pd != null && subscribed("message-received")) {
                    pd.receiveSymbol("message-received", answer);
                }
            });
        }
        return 0;
    }

    private static synchronized boolean subscribed(String symbol) {
        return sSubscriptions.contains(symbol);
    }

    public static synchronized void release() {
        sReceiver = null;
        sSubscriptions.clear();
        sPatches.clear();
    }
}
