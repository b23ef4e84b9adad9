/*
 * Detects a Robolectric test run by checking whether Build.FINGERPRINT equals robolectric.
 */
package com.fenvevo.merchant.reader.util;

import android.os.Build;

public class RobolectricUtil {
    public static boolean isRoboUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
