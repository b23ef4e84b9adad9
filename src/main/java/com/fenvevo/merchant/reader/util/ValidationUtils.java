/*
 * Decides whether a month and two-digit year fall before the calendar's current month; for
 * example, year 27 read in 2025 becomes 2027.
 */
package com.fenvevo.merchant.reader.util;

import java.util.Calendar;

public class ValidationUtils {
  public static boolean isExpired(Calendar calendar, int month, int year) {
    int currentYear = calendar.get(Calendar.YEAR);
    int currentMonth = calendar.get(Calendar.MONTH) + 1;
    int expiryYear = (currentYear / 100) * 100 + year;
    return expiryYear < currentYear || (expiryYear == currentYear && month < currentMonth);
  }
}
