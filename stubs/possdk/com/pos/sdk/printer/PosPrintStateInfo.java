/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): the printer state (1 done, 4 out of paper).
 */
package com.pos.sdk.printer;

public class PosPrintStateInfo {
    public int mState;
}
