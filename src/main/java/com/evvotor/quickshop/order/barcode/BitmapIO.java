/*
 * Writes a Bitmap to a stream or file in a format chosen by name. The format is matched against
 * the QR library's PNG and JPG type names, and any other name is written through BmpUtil.save. The
 * file variant reports I/O failures to Crashlytics and rethrows them.
 */
package com.evvotor.quickshop.order.barcode;

import android.graphics.Bitmap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.glxn.qrgen.core.image.ImageType;

public class BitmapIO {

    /**
     * Quality 80 matters only for JPEG, since Android ignores the quality value for lossless PNG.
     * The boolean comes from the encoder and is false when it could not write.
     */
    public static boolean write(Bitmap bitmap, String format, OutputStream outputStream) throws IOException {
        if (format.equals(ImageType.PNG.toString())) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
        } else if (format.equals(ImageType.JPG.toString())) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } else {
            return BmpUtil.save(bitmap, outputStream);
        }
    }

    /**
     * Opening and encoding errors are logged separately and rethrown. The finally block flushes
     * and closes the stream only when it was opened, including when encoding fails.
     */
    public static boolean write(Bitmap bitmap, String format, File file) throws IOException {
        FileOutputStream outputStream = null;
        try {
            try {
                outputStream = new FileOutputStream(file);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw e;
            }
            try {
                return write(bitmap, format, outputStream);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw e;
            }
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }
}
