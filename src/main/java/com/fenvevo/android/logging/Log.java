package com.fenvevo.android.logging;

/**
 * The SDK's logger: writes to Android's log at the levels that {@link LogConfig} lets through,
 * tagged with the calling class.
 */
public class Log
{
    public static void v(String message)
    {
        write(android.util.Log.VERBOSE, message, null);
    }

    public static void d(String message)
    {
        write(android.util.Log.DEBUG, message, null);
    }

    public static void i(String message)
    {
        write(android.util.Log.INFO, message, null);
    }

    public static void w(String message)
    {
        write(android.util.Log.WARN, message, null);
    }

    public static void e(String message)
    {
        write(android.util.Log.ERROR, message, null);
    }

    public static void e(String message, String detail)
    {
        write(android.util.Log.ERROR, message + ": " + detail, null);
    }

    public static void e(String message, Throwable throwable)
    {
        write(android.util.Log.ERROR, message, throwable);
    }

    private static void write(int priority, String message, Throwable throwable)
    {
        if (priority < LogConfig.getLogLevel())
        {
            return;
        }
        String text = throwable == null ? message : message + '\n' + android.util.Log.getStackTraceString(throwable);
        android.util.Log.println(priority, tag(), text);
    }

    private static String tag()
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int index = LogConfig.getStackTraceElementIndex().getIndex();
        if (index >= stack.length)
        {
            return "Log";
        }
        String className = stack[index].getClassName();
        if (LogConfig.isDeobfuscateMode())
        {
            return className;
        }
        int dot = className.lastIndexOf('.');
        return className.substring(dot + 1);
    }
}
