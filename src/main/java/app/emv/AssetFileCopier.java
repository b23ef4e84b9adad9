package app.emv;

import android.content.Context;

import app.config.TransConst;
import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Copies a file of the app's assets into TransConst.fontDir. */
public class AssetFileCopier {

    public static void copyAsset(Context context, String name, String srcDir, String dst) {
        File out = new File(TransConst.fontDir + dst);
        out.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(srcDir + name);
             FileOutputStream o = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                o.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.logException(AssetFileCopier.class, e);
        }
    }
}
