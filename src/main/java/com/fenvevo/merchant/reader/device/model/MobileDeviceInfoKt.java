/*
 * Holds only a private empty-string constant and declares no other members.
 */
package com.fenvevo.merchant.reader.device.model;

public final class MobileDeviceInfoKt {
    private static final String EMPTY = "";
}
