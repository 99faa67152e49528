package com.evvotor.quickshop.order.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colours and bitmap format for MatrixToImageWriter: black modules on white.
 */
public class MatrixToImageConfig {

    public int getPixelOnColor() {
        return Color.BLACK;
    }

    public int getPixelOffColor() {
        return Color.WHITE;
    }

    public Bitmap.Config getBufferedImageColorModel() {
        return Bitmap.Config.ARGB_8888;
    }
}
