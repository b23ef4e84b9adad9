package com.fenvevo.merchant.events;

/** A checkout screen could not be shown. */
public class ScreenErrorEvent {
}
