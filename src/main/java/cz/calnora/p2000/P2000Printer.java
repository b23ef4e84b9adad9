/*
 * Prints a mixed list of text and images on a POS printer reached through ServiceManager, and
 * offers helpers for trailing whitespace. printObjects initialises the service, sets alignment 0,
 * a font size chosen from the line length and a monospace font file, then adds each object in list
 * order. Images are first written to PNG files because addBitMap takes a path. Paper is fed and
 * printing is started with a listener that ignores the outcome; any failure is shown to the user
 * as a toast.
 */
package cz.calnora.p2000;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import app.callback.PrintCallback;
import app.pinpad.ServiceManager;
import com.pos.sdk.printer.PosPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class P2000Printer {
   private  PrinterListener printerCallback = new PrinterListener();

    public void printObjects(Context context, int lineLen, List<Object> printObjects) {
        try {
            ServiceManager.getInstence().init(context);
            PosPrinter.Parameters parameters = ServiceManager.getInstence().getPrinter().getParameters();
            parameters.setPrintAlign(0);
            // Wider lines get a smaller font: lineLen 42 gives 15, lineLen 32 gives 20.
            parameters.setFontSize(lineLen > 32 ? 15 : 20);
            ServiceManager.getInstence().getPrinter().setParameters(parameters);
            ServiceManager.getInstence().getPrinter().setPrintFont("DroidSansMono.ttf");
            int imgInd = 0;
            for (Object printObject : printObjects) {
                if (printObject instanceof String) {
                    String text = (String) printObject;
                    ServiceManager.getInstence().getPrinter().addText(text);
                } else {
                    // Anything that is not a String is cast to Bitmap; another type throws and
                    // ends in the toast below.
                    Bitmap bitmap = (Bitmap) printObject;

                    // the printer prints images from files, so store it temporarily
                    String imagePath = Environment.getExternalStorageDirectory() + "/tmp_" + imgInd + ".png";
                    saveImage(bitmap, imagePath);
                    ServiceManager.getInstence().getPrinter().addBitMap(imagePath);
                    imgInd++;
                }
            }
            // Eight blank lines are fed after the content.
            ServiceManager.getInstence().getPrinter().addText("\n\n\n\n\n\n\n\n");
            ServiceManager.getInstence().getPrinter().beginPrint(printerCallback);
        } catch (Exception e) {
            // Reports any setup, file or print error, including the RuntimeException from
            // saveImage.
            Toast toast = Toast.makeText(context, "Nastala chyba:\n\n" + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    private void saveImage(Bitmap finalBitmap, String path) {
        File file = new File (path );
        // Removes an older file at the same path before writing.
        if (file.exists ()) file.delete ();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so printObjects stops and shows its toast instead of adding a path with no
            // image.
            throw new RuntimeException(e);
        }
    }

    private String trimRight(String str)
    {
        int len = str.length();
        // Characters up to ' ' include space, tab and newline; "ab \n" becomes "ab".
        while ((len > 0) && (str.charAt(len-1) <= ' '))
            len--;
        return (len < str.length()) ? str.substring(0, len) : str;
    }

    public static String getFeeds(String str)
    {
        int len = str.length();
        // Stops at len 1, so the first character is never counted: "ab\n\n" gives "\n\n", "\n\n"
        // gives "\n", "" gives "".
        while ((len > 1) && (str.charAt(len-1) <= ' '))
            len--;
        return str.substring(len);
    }


    /**
     * All callbacks are empty, so completion and errors are not acted on.
     */
    class PrinterListener implements PrintCallback {
        public void onFinish() {
        }

        public void onError2(int arg0, String arg1) {
        }

        public void onStart2() {
        }
    }

}
