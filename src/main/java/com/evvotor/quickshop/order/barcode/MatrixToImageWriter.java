/*
 * Renders a ZXing BitMatrix into an Android Bitmap and writes it out through BitmapIO. Every entry
 * point calls toBitmap first, using DEFAULT_CONFIG when no config is given. A false result from
 * BitmapIO is turned into an IOException, so callers only need to handle exceptions.
 */
package com.evvotor.quickshop.order.barcode;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MatrixToImageWriter {

    private static final MatrixToImageConfig DEFAULT_CONFIG = new MatrixToImageConfig();

    /**
     * The private constructor keeps this a static-only utility.
     */
    private MatrixToImageWriter() {}

    public static Bitmap toBitmap(BitMatrix matrix) {
        return toBitmap(matrix, DEFAULT_CONFIG);
    }

    public static Bitmap toBitmap(BitMatrix matrix, MatrixToImageConfig config) {
        int onColor = config.getPixelOnColor();
        int offColor = config.getPixelOffColor();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row-major, at index y * width + x. For example, with width 3, module
        // (2,1) lands at index 5.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules get the on colour and clear modules get the off colour, so the
                // output is one pixel per module with no scaling.
                pixels[offset + x] = matrix.get(x, y) ? onColor : offColor;
            }
        }
        // The pixel config comes from MatrixToImageConfig, and setPixels then copies the whole
        // array with stride equal to width.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config.getBufferedImageColorModel());
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static void writeToFile(BitMatrix matrix, String format, File file) throws IOException {
        writeToFile(matrix, format, file, DEFAULT_CONFIG);
    }

    public static void writeToFile(BitMatrix matrix, String format, File file, MatrixToImageConfig config)
            throws IOException {
        Bitmap image = toBitmap(matrix, config);
        if (!BitmapIO.write(image, format, file)) {
            // The message includes the format and path, because BitmapIO only reports false here.
            throw new IOException("Could not write an image of format " + format + " to " + file);
        }
    }

    public static void writeToStream(BitMatrix matrix, String format, OutputStream stream) throws IOException {
        writeToStream(matrix, format, stream, DEFAULT_CONFIG);
    }

    public static void writeToStream(
            BitMatrix matrix, String format, OutputStream stream, MatrixToImageConfig config
    ) throws IOException {
        Bitmap image = toBitmap(matrix, config);
        if (!BitmapIO.write(image, format, stream)) {
            // Unlike the file variant, this message has no destination to name.
            throw new IOException("Could not write an image of format " + format);
        }
    }
}
