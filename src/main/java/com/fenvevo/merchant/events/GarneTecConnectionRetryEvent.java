package com.fenvevo.merchant.events;

/** Connecting the GarneTec card reader failed and is tried again. */
public class GarneTecConnectionRetryEvent {
}
