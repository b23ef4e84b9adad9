/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): facts about the card in a reader.
 */
package com.pos.sdk.card;

public class PosCardInfo {
    public int mCardType;
}
