package app.config;

import android.os.Environment;

/** Where the layer keeps its files: print images, barcodes and fonts. */
public class TransConst {
    public static final String basePath = Environment.getExternalStorageDirectory().getPath() + "/posprint/";
    public static final String dirPath = basePath;
    public static final String fontDir = basePath + "fonts/";
    /** Folder inside the app's assets that fonts are copied from. */
    public static final String assetBasePath = "";
}
