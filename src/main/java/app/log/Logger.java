/*
 * Writes tagged Android log output at three levels (info, warning and error) behind one static
 * on/off flag. Every public entry point funnels into writeLog or printException. These pick a log
 * tag, build a two-line message with buildMessages and send each line to Log.i, Log.w or Log.e.
 * The flag starts on, and enable sets it on; no shown code turns it off.
 */
package app.log;

import android.app.Fragment;
import android.util.Log;

import app.emv.StringUtils2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 日志工具类
 * 日志级别：1为info，2为warning，3为error
 */

public class Logger {

    /**
     * Appears only inside the message header; the Android log tag itself comes from the fragment
     * or the class.
     */
    private static String tag = "basewinsdk";
    private static boolean enabled = true;  // 是否打印日志, true为打印

    public static <T extends Class> void logException(
            T clazz, Fragment fragment, Exception exception) {
        printException(clazz, fragment, exception);
    }

    /**
     * Private, so callers reach error level only through the two-argument overload or through
     * printException.
     */
    private static <T extends Class> void logError(
            T clazz, Fragment fragment, String msg) {
        writeLog(clazz, fragment, msg, 3);
    }

    // 仅指定clazz，打印异常
    public static <T extends Class> void logException(T clazz, Exception exception) {
        logException(clazz, null, exception);
    }

    // 仅指定clazz，打印错误消息
    public static <T extends Class> void logError(T clazz, String msg) {
        logError(clazz, null, msg);
    }

    /**
     * Returns two lines: a header with the fixed tag, the level label and a timestamp, then the
     * message in brackets. Any logType other than 1 or 3 is labelled warning.
     */
    private static List<String> buildMessages(String msg, int logType, String logTag) {
        List<String> list = new ArrayList<>();

        String level = "";
        switch (logType) {
            case 1:
                level = "info";
                break;
            case 3:
                level = "error";
                break;
            default:
                level = "warning";
                break;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("[ " + tag + " ] ");
        buffer.append("[ " + level + " ] ");
        // The HH pattern gives the hour on a 24-hour clock.
        buffer.append("[ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ]");
        list.add(buffer.toString());
        list.add("[ " + msg + " ]");

        return list;
    }

    public static <T extends Class> void logInfo(
            T clazz, Fragment fragment, String msg) {
        writeLog(clazz, fragment, msg, 1);
    }

    // 仅指定clazz，打印消息
    public static <T extends Class> void logInfo(T clazz, String msg) {
        logInfo(clazz, null, msg);
    }

    private static void writeLog(
            Class<?> clazz, Fragment fragment, String msg, int logType) {
        if (!enabled) {
            return;
        }

        // 消息为空时，令其为warning级别
        if (StringUtils2.isBlank(msg)) {
            // A blank message is replaced and forced to level 2, so the warning branch below
            // prints it whatever level was asked for.
            msg = "warning: log is empty.";
            logType = 2;
        }

        String logTag = "";
        // 获取打印所需的tag
        if (fragment != null) {
            // A fragment's short class name wins over the clazz argument; without a fragment,
            // clazz supplies its fully qualified name, e.g. app.log.Logger.
            logTag = fragment.getClass().getSimpleName();
        } else {
            logTag = clazz.getName();
        }

        // 根据消息字符串生成消息列表
        List<String> messageList = buildMessages(msg, logType, logTag);

        // 根据不同类型进行打印
        // 写log级别小于等于info
        if (logType <= 1) {
            // Each of the two built lines becomes its own log entry under the same tag; values at
            // or below 1 go to info, at or above 3 to error, and only 2 reaches warn.
            for (String message : messageList) {
                Log.i(logTag, message);
            }
        }
        // 写log级别大于等于error
        else if (logType >= 3) {
            for (String message : messageList) {
                Log.e(logTag, message);
            }
        }
        // 其他写log级别为warning
        else {
            for (String message : messageList) {
                Log.w(logTag, message);
            }
        }
    }

    private static void printException(
            Class<?> clazz, Fragment fragment, Exception exception) {
        if (!enabled) {
            return;
        }

        String logTag = "";
        // 获取打印所需的tag
        if (fragment != null) {
            logTag = fragment.getClass().getSimpleName();
        } else {
            logTag = clazz.getName();
        }

        // 当无异常信息时，打印warning信息
        if (exception == null) {
            // A null exception produces just this warning under the chosen tag.
            List<String> messageList = buildMessages("warning: exception is empty.", 2, logTag);
            for (String message : messageList) {
                Log.w(logTag, message);
            }
            return;
        }

        // 以error级别打印异常消息
        logError(clazz, exception.getMessage());

        // 打印异常的堆栈信息
        StringBuffer buffer = new StringBuffer();
        // The message above went through writeLog, which tags it by clazz even when a fragment was
        // given; the stack frames follow as one error entry, one frame per line.
        for (StackTraceElement element : exception.getStackTrace()) {
            buffer.append(element.toString() + "\n");
        }
        Log.e(logTag, buffer.toString());
    }

    // 仅指定clazz，打印警告
    public static <T extends Class> void logWarn(T clazz, String msg) {
        writeLog(clazz, null, msg, 2);
    }

    /**
     * Acts on the static flag, so it affects every caller of Logger.
     */
    public static void enable() {
        enabled = true;
    }

}
