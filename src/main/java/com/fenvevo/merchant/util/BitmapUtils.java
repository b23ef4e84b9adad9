/*
 * Image helpers: choosing a power-of-two subsampling factor, decoding base64 into a drawable, and
 * picking an image URL by screen density. They also decode a downscaled bitmap from a file and
 * rotate a bitmap. Each method stands alone, and failures surface as null, exceptions or a null
 * bitmap depending on the method.
 */
package com.fenvevo.merchant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.fenvevo.merchant.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public class BitmapUtils {

    public static final int DEFAULT_IMAGE_WIDTH = 1024;
    public static final int DEFAULT_IMAGE_HEIGHT = 768;

    /**
     * Needs outWidth/outHeight already filled in the options, for example by a bounds-only decode.
     * It doubles the factor while both halved dimensions divided by it stay at least the requested
     * size. For 4000x3000 with 1024x768: at factor 2, 1500/2=750<768, so it returns 2, giving
     * 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Converts a base64 encoded image string to a BitmapDrawable.
     *
     * @param base64Image the base64 encoded image string.
     * @return the BitmapDrawable converted from the bitmap.
     */
    public static BitmapDrawable decodeBitmapImage(Context context, String base64Image) {

        // Invalid base64 makes Base64.decode throw IllegalArgumentException. Undecodable bytes
        // make decodeByteArray return null, which is wrapped as is.
        byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static String getImageUrlForScreenConfiguration(Context context,
                                                           Map<String, ?> imageUrls) {

        // The key comes from a resource string, so it follows the resource qualifiers of the
        // current configuration. Only a missing xxxhdpi entry falls back to xxhdpi; any other miss
        // returns null.
        String desiredResolution = context.getString(R.string.setting_image_folder);
        String url = (String) imageUrls.get(desiredResolution);
        if (url == null && desiredResolution.equals("xxxhdpi")) {
            url = (String) imageUrls.get("xxhdpi");
        }

        return url;
    }

    public static Bitmap getScaledBitmap(File photo, int width, int height) {
        try {
            // The file is opened twice: one stream feeds Utils.calculateSamplingSize and is
            // closed, then a new stream reads the file from its start for the decode. Any
            // exception returns null.
            FileInputStream fis1 = new FileInputStream(photo);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Utils.calculateSamplingSize(opt, fis1, width, height);
            fis1.close();
            FileInputStream fis2 = new FileInputStream(photo);
            try {
                return BitmapFactory.decodeStream(fis2, null, opt);
            } finally {
                fis2.close();
            }
        } catch (Exception ignore) {
            // No photo set or wrong format
            return null;
        }
    }

    /**
     * Rotates about the origin with filtering. For angles other than multiples of 90 the new
     * bitmap is larger, to fit the rotated bounds.
     */
    public static Bitmap rotateByDegrees(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
