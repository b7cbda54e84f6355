/*
 * Two static helpers with no state beyond the log tag. decodeFile reads a photo at reduced
 * resolution by decoding twice: once for its size only, then for pixels with a power-of-two sample
 * size. copyFile streams one file into another in 8 KB chunks. The tests show a picked photo
 * copied into the files dir and then shown at the sampled size.
 */
package com.dalnodor.babywidget.image_processing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalnodor.babywidget.WidgetConfigurationActivity;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes photos small enough for the widget's RemoteViews and copies photo files into the app's
 * private storage.
 */
public class ImageProcessing {

    private static final String LOG_TAG = "ImageProcessing";

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least
     * REQUIRED_IMAGE_SIZE, e.g. a 1000x600 photo is sampled by 8 to 125x75.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled and no pixels are allocated, so the size is known
        // before memory is spent on the full image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int scale = 1;
        // The loop tests the next doubling before taking it. The test photos trace it: 400x300
        // gives 200x150, then 100x75, and stops at 4 because 300 / 8 = 37 is too small. 140x140
        // stops at 2, giving 70x70.
        while (bounds.outWidth / (scale * 2) >= WidgetConfigurationActivity.REQUIRED_IMAGE_SIZE
                && bounds.outHeight / (scale * 2) >= WidgetConfigurationActivity.REQUIRED_IMAGE_SIZE) {
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A fresh Options object leaves inJustDecodeBounds false, so this decode returns real
        // pixels.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop. Only read bytes are written,
            // because the last chunk is usually shorter than the buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Failures are logged and swallowed. The caller gets no signal, and any bytes already
            // written stay in the target file.
            Log.e(LOG_TAG, "copyFile " + from + " to " + to, e);
        } finally {
            // Each stream gets its own call, so an error closing the input does not stop the
            // output from closing. Either stream may still be null if opening it threw.
            close(in);
            close(out);
        }
    }

    /**
     * Accepts null and logs an IOException instead of throwing it, so it can run inside finally
     * without replacing an earlier exception.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close", e);
            }
        }
    }
}
