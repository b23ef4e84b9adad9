/*
 * Returns the acmepos/log directory under external storage, creating it when it is missing, or
 * null when external storage is not mounted.
 */
package app.emv;

import android.os.Environment;

import java.io.File;

public class AppLogDirectory {
    private static final boolean isExternalStorageMounted(){
        // The literal "mounted" is the value that Environment.MEDIA_MOUNTED holds.
        return Environment.getExternalStorageState().equals("mounted");
    }

    public static final File getLogDirectory() {
        File log_dir = null;
        if (isExternalStorageMounted()) {
            StringBuilder nm_sb = new StringBuilder();
            nm_sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            nm_sb.append(File.separator);
            nm_sb.append("acmepos");
            nm_sb.append(File.separator);
            nm_sb.append("log");
            log_dir = new File(nm_sb.toString());
            if (!log_dir.exists()) log_dir.mkdirs();
        }
        return log_dir;
    }
}
