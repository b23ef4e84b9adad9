/*
 * Stand-in for the P2000 terminal's card readers (com.pos.sdk.card.PosCardManager). A test puts a
 * card in (insertCard) with the type the reader reports and the card's own behaviour (its answer to
 * each command); detectCard reports that card to the listeners, or a timeout (error 1) when the
 * reader is empty. Commands go to the card while the reader is open; M1 blocks are kept here.
 */
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosCardManager {

    public interface EventListener {
        void onCardDetected(PosCardManager manager, int cardType);

        void onError(PosCardManager manager, int error, int extra);

        void onInfo(PosCardManager manager, int status, int index);
    }

    public static class Parameters {
        public Bundle values = new Bundle();
    }

    /** A card: answers a command with its response data followed by the two status bytes. */
    public interface Card {
        byte[] transmit(byte[] command);
    }

    /** Card types as the readers report them. */
    public static final int CARD_IC = 1;
    public static final int CARD_PICC = 2;

    private static final PosCardManager INSTANCE = new PosCardManager();

    private final List<EventListener> listeners = new ArrayList<>();
    private Card card;
    private int cardType;
    private boolean opened;
    private Parameters parameters = new Parameters();
    private final Map<Integer, byte[]> m1Blocks = new HashMap<>();
    private boolean m1Authenticated;

    public static PosCardManager getDefault() {
        return INSTANCE;
    }

    public void insertCard(int type, Card c) {
        cardType = type;
        card = c;
    }

    /** The type of the card in a reader, or 0 when they are empty. */
    public int presentCardType() {
        return card == null ? 0 : cardType;
    }

    /** Sends a command to the card in a reader (used by the EMV kernel); null when there is none. */
    public byte[] exchange(byte[] command) {
        return card == null ? null : card.transmit(command);
    }

    public void takeCardOut() {
        card = null;
        m1Authenticated = false;
    }

    public synchronized void registerListener(EventListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void unregisterListener(EventListener l) {
        listeners.remove(l);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    public int open(int mode, Bundle args) {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /**
     * Looks for a card in the readers the arguments name ("icccard-*" the contact slot,
     * "picccard-mode" the contactless field; neither: all). With timeout 0 it only answers whether
     * one is there (1) or not (0); otherwise it tells the listeners what it found, or a timeout.
     */
    public int detectCard(Bundle args, int timeout) {
        if (!opened) {
            return -1;
        }
        boolean ic = false;
        boolean picc = false;
        for (String k : args.keySet()) {
            ic |= k.startsWith("icccard");
            picc |= k.startsWith("picccard");
        }
        boolean any = !ic && !picc;
        boolean found = card != null && (any || (ic && cardType == CARD_IC) || (picc && cardType != CARD_IC));
        if (timeout == 0) {
            return found ? 1 : 0;
        }
        for (EventListener l : listeners()) {
            if (found) {
                l.onCardDetected(this, cardType);
            } else {
                l.onError(this, 1, 0);
            }
        }
        return 0;
    }

    public int switchCard(int type, Bundle args) {
        return card == null ? -1 : 0;
    }

    public int resetCard() {
        return card == null ? -1 : 0;
    }

    public int removeCard(Bundle args) {
        return card == null ? 0 : 1;
    }

    private int send(byte[] cmd, PosByteArray rsp, PosByteArray sw) {
        if (card == null || !opened) {
            return -1;
        }
        byte[] r = card.transmit(cmd);
        if (r == null || r.length < 2) {
            return -2;
        }
        rsp.buffer = Arrays.copyOf(r, r.length - 2);
        rsp.len = r.length - 2;
        if (sw != null) {
            sw.buffer = Arrays.copyOfRange(r, r.length - 2, r.length);
            sw.len = 2;
        }
        return 0;
    }

    public int transmitApduToCard(byte[] apdu, int len, PosByteArray rsp, PosByteArray sw) {
        return send(Arrays.copyOf(apdu, len), rsp, sw);
    }

    public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        return sendWhole(cmd, rsp);
    }

    public int SidCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        return sendWhole(cmd, rsp);
    }

    public int ViccCardTransmitCmd(int timeout, byte[] cmd, PosByteArray rsp) {
        return sendWhole(cmd, rsp);
    }

    private int sendWhole(byte[] cmd, PosByteArray rsp) {
        if (card == null || !opened) {
            return -1;
        }
        byte[] r = card.transmit(cmd);
        if (r == null) {
            return -2;
        }
        rsp.buffer = r;
        rsp.len = r.length;
        return 0;
    }

    public int SidCardGetSidInfo(PosByteArray info) {
        return sendWhole(new byte[0], info);
    }

    public int M1CardKeyAuth(int sector, int keyType, byte[] key, byte[] uid) {
        m1Authenticated = card != null && key != null && key.length == 6;
        return m1Authenticated ? 0 : -1;
    }

    public int M1CardReadBlock(int block, PosByteArray data) {
        if (!m1Authenticated) {
            return -1;
        }
        byte[] b = m1Blocks.get(block);
        data.buffer = b == null ? new byte[16] : b.clone();
        data.len = 16;
        return 0;
    }

    public int M1CardWriteBlock(int block, byte[] data) {
        if (!m1Authenticated || data == null || data.length != 16) {
            return -1;
        }
        m1Blocks.put(block, data.clone());
        return 0;
    }

    public int M1CardOperateBlock(int block, int operation, int sourceBlock, int targetBlock) {
        if (!m1Authenticated) {
            return -1;
        }
        byte[] src = m1Blocks.get(sourceBlock);
        m1Blocks.put(targetBlock, src == null ? new byte[16] : src.clone());
        return 0;
    }

    public int getCardInfo(int slot, PosCardInfo info) {
        if (card == null) {
            return -1;
        }
        info.mCardType = cardType;
        return 0;
    }

    public int getCardInfoList(List<PosCardInfo> list) {
        if (card != null) {
            PosCardInfo i = new PosCardInfo();
            i.mCardType = cardType;
            list.add(i);
        }
        return list.size();
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters p) {
        parameters = p;
    }
}
