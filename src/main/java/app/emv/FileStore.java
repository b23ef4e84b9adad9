package app.emv;

import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/** Key/value files of the EMV flow: the reversal data and the script results kept for the next transaction. */
public class FileStore {
    public static final String REVERSAL = "/data/data/com.android.cuppos_aidl/reverse.dat";
    public static final String SCRIPT_RESULT = "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat";

    public static HashMap<String, String> readMap(String path) {
        HashMap<String, String> map = new HashMap<>();
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            return map;
        }
        for (String k : p.stringPropertyNames()) {
            map.put(k, p.getProperty(k));
        }
        return map;
    }

    public static void writeValue(int mode, String path, String key, String value) {
        HashMap<String, String> map = readMap(path);
        map.put(key, value);
        Properties p = new Properties();
        p.putAll(map);
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            Logger.logException(FileStore.class, e);
        }
    }

    public static void saveReversal(String key, String value) {
        writeValue(0, REVERSAL, key, value);
    }

    public static void save(String key, String value) {
        writeValue(0, SCRIPT_RESULT, key, value);
    }
}
