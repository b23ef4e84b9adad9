package com.fenvevo.android.logging;

/**
 * Settings of {@link Log}: the lowest level that is written and where the caller's frame
 * sits on the stack.
 */
public class LogConfig
{
    public enum StackTraceElementIndex
    {
        ON_DEVICE(5);

        private final int mIndex;

        StackTraceElementIndex(int index)
        {
            mIndex = index;
        }

        int getIndex()
        {
            return mIndex;
        }
    }

    private static int sLogLevel = android.util.Log.VERBOSE;
    private static boolean sDeobfuscateMode;
    private static StackTraceElementIndex sStackTraceElementIndex = StackTraceElementIndex.ON_DEVICE;

    /** Sets the lowest level written: VERBOSE, DEBUG, INFO, WARN or ERROR. */
    public static void setLogLevel(String level)
    {
        switch (level)
        {
            case "VERBOSE": sLogLevel = android.util.Log.VERBOSE; break;
            case "DEBUG": sLogLevel = android.util.Log.DEBUG; break;
            case "INFO": sLogLevel = android.util.Log.INFO; break;
            case "WARN": sLogLevel = android.util.Log.WARN; break;
            case "ERROR": sLogLevel = android.util.Log.ERROR; break;
            default: throw new IllegalArgumentException("Unknown log level " + level);
        }
    }

    /** In deobfuscate mode the tag is the caller's class name as it stands, else its simple name. */
    public static void setDeobfuscateMode(boolean deobfuscateMode)
    {
        sDeobfuscateMode = deobfuscateMode;
    }

    public static void setStackTraceElementIndex(StackTraceElementIndex index)
    {
        sStackTraceElementIndex = index;
    }

    static int getLogLevel()
    {
        return sLogLevel;
    }

    static boolean isDeobfuscateMode()
    {
        return sDeobfuscateMode;
    }

    static StackTraceElementIndex getStackTraceElementIndex()
    {
        return sStackTraceElementIndex;
    }
}
