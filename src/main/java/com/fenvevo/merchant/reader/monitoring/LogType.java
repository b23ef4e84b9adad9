/*
 * Severity levels a PythiaLogEvent carries to set its log level.
 */
package com.fenvevo.merchant.reader.monitoring;

public enum LogType {
    DEBUG,
    WARN,
    INFO,
    ERROR,
    CRITICAL,
    ALERT,
    EMERGENCY,
    NOTICE,
}
