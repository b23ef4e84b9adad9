package cz.calnora.elio.vrpdriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSettings {

    private static int hardware = EpsonDataCreator.HARDWARE_NOT_DETECTED;

    static void initDefaults(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        detectHardware();

        if (!preferences.contains("isInnerPrinter")) {
            boolean value = false;
            switch (hardware) {
                case EpsonDataCreator.HARDWARE_WINTEC_ANYPOS100: // WTA902
                case EpsonDataCreator.HARDWARE_WINTEC_IDT800: // WTA902 with IDT800 display
                case EpsonDataCreator.HARDWARE_P2000: // P2000
                case EpsonDataCreator.HARDWARE_IMACHINE: // AX A5
                    value = true;
                    break;
                case EpsonDataCreator.HARDWARE_SUNMI_V1: // SUNMI V1
                case EpsonDataCreator.HARDWARE_SUNMI_T1: // SUNMI T1
                case EpsonDataCreator.HARDWARE_SUNMI: // SUNMI other
                    value = getBtPrinter(context).isEmpty();
                    break;
            }

            preferences.edit().putBoolean("isInnerPrinter", value).apply();
        }

        if (!preferences.contains("lineLength")) {
            String value = getStringByHardware("32", "42", "48", "32", "48", "32", "32", "32", "32", "32", "32");

            preferences.edit().putString("lineLength", value).apply();
        }

        if (!preferences.contains("narrowFont")) {
            boolean value = getBooleanByHardware(false, true, false, false, false, false, false, false, false, false, false);

            preferences.edit().putBoolean("narrowFont", value).apply();
        }

        if (!preferences.contains("removeDiacritics")) {
            boolean value = getBooleanByHardware(true, false, false, true, true, true, true, true, true, true, false);

            preferences.edit().putBoolean("removeDiacritics", value).apply();
        }

        if (!preferences.contains("cutPaper")) {
            boolean value = getBooleanByHardware(false, false, true, false, true, false, false, false, false, false, false);

            preferences.edit().putBoolean("cutPaper", value).apply();
        }

        if (!preferences.contains("lineHeightNormal")) {
            String value = getStringByHardware("32", "32", "32", "32", "32", "32", "32", "32", "0", "0", "32");

            preferences.edit().putString("lineHeightNormal", value).apply();
        }

        if (!preferences.contains("lineHeightNarrow")) {
            String value = getStringByHardware("32", "32", "32", "32", "32", "32", "32", "32", "0", "0", "32");

            preferences.edit().putString("lineHeightNarrow", value).apply();
        }
    }

    private static String getStringByHardware(String v0, String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10) {
        String[] values = new String[11];
        values[0] = v0;
        values[1] = v1;
        values[2] = v2;
        values[3] = v3;
        values[4] = v4;
        values[5] = v5;
        values[6] = v6;
        values[7] = v7;
        values[8] = v8;
        values[9] = v9;
        values[10] = v10;

        return values[hardware];
    }

    private static boolean getBooleanByHardware(boolean v0, boolean v1, boolean v2, boolean v3, boolean v4, boolean v5, boolean v6, boolean v7, boolean v8, boolean v9, boolean v10) {
        boolean[] values = new boolean[11];
        values[0] = v0;
        values[1] = v1;
        values[2] = v2;
        values[3] = v3;
        values[4] = v4;
        values[5] = v5;
        values[6] = v6;
        values[7] = v7;
        values[8] = v8;
        values[9] = v9;
        values[10] = v10;

        return values[hardware];
    }

    private static void detectHardware() {
        if ("WTA902".equals(Build.MODEL)) {
            if (Build.DISPLAY.indexOf("IDT800") >= 0) {
                hardware = EpsonDataCreator.HARDWARE_WINTEC_IDT800;
            } else {
                hardware = EpsonDataCreator.HARDWARE_WINTEC_ANYPOS100;
            }
        } else if ("SUNMI".equals(Build.BRAND)) {
            hardware = EpsonDataCreator.HARDWARE_SUNMI;

            String model = Build.MODEL;

            if (model != null) {
                if (model.startsWith("V1")) {
                    hardware = EpsonDataCreator.HARDWARE_SUNMI_V1;
                } else if (model.startsWith("T1")) {
                    hardware = EpsonDataCreator.HARDWARE_SUNMI_T1;
                }
            }
        } else if ("P2000".equals(Build.MODEL)) {
            hardware = EpsonDataCreator.HARDWARE_P2000;
        } else if ("H5501".equals(Build.MODEL)) {
            hardware = EpsonDataCreator.HARDWARE_ZKC;
        } else if ("AX A5".equals(Build.MODEL) || "unknown".equals(Build.MODEL)) {
            // an "unknown" model is treated as AX A5
            hardware = EpsonDataCreator.HARDWARE_IMACHINE;
        } else {
            hardware = EpsonDataCreator.HARDWARE_GENERIC;
        }
    }

    public static int getDeviceType() {
        if (hardware == EpsonDataCreator.HARDWARE_NOT_DETECTED) {
            detectHardware();
        }

        return hardware;
    }

    public static String getBtPrinter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("bluetoothPrinter", "");
    }

    public static String getUsbAddress(Context context) {
        String printer = getUsbPrinter(context);

        int pos = printer.indexOf("\n");
        return printer.substring(pos + 1);
    }

    public static String getBtAddress(Context context){
        String printer = getBtPrinter(context);

        int pos = printer.indexOf("\n");
        return printer.substring(pos + 1);
    }

    public static String getUsbPrinter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("usbPrinter", "");
    }

    public static boolean isInnerPrinter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("isInnerPrinter", false);
    }

    public static int getLineLength(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return Integer.valueOf(preferences.getString("lineLength", ""));
    }

    static boolean isNarrowFont(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("narrowFont", false);
    }

    public static int getLineHeightNormal(Context context) {
        int value = 32;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            value = Integer.valueOf(preferences.getString("lineHeightNormal", "32"));
        } catch (Exception e) {
        }
        return value;
    }

    public static int getLineHeightNarrow(Context context) {
        int value = 24;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            value = Integer.valueOf(preferences.getString("lineHeightNarrow", "24"));
        } catch (Exception e) {
        }
        return value;
    }

    static boolean isRemoveDiacritics(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("removeDiacritics", false);
    }

    static boolean isOpenCash(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("openCash", false);
    }

    static boolean isCutPaper(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("cutPaper", false);
    }

    public static int getLicenseLevel(Context context) {
        int level = 0;

        try {
            // the highest level among the valid licenses
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            JSONArray licenses = new JSONObject(preferences.getString("license", "")).getJSONArray("licenses");

            for (int i = 0; i < licenses.length(); i++) {
                JSONObject lic = licenses.getJSONObject(i);

                if (lic.getBoolean("isValid")) {
                    level = Math.max(level, lic.optInt("level", 1));
                }
            }
        } catch (Exception ex) {}

        return level;
    }

    // 0 = the payment SDK, 1 = a network card terminal (NexoClient)
    public static int getCardTerminalType(Context context) {
        int value = 0;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            value = Integer.valueOf(preferences.getString("cardTerminalType", "0"));
        } catch (Exception e) {
        }
        return value;
    }

    public static List<String> getLicensedDkps(Context context) {
        List<String> dkps = new ArrayList<>();

        try {
            // collect dkps whose license is valid
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String json = preferences.getString("license", "");

            JSONObject license = new JSONObject(json);
            JSONArray licenses = license.getJSONArray("licenses");

            for (int i = 0; i < licenses.length(); i++) {
                JSONObject lic = licenses.getJSONObject(i);
                boolean isValid = lic.getBoolean("isValid");

                if (isValid) {
                    dkps.add(lic.getString("dkp"));
                }
            }
        } catch (Exception ex) {}

        return dkps;
    }
}
