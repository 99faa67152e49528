/*
 * Builds the whole BMP in one little-endian ByteBuffer sized to the header plus pixel rows. It
 * then writes that buffer to the stream in a single call and leaves the stream open.
 */
package com.evvotor.quickshop.order.barcode;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a bitmap as an uncompressed 24-bit BMP: a 54-byte header, then rows bottom-up in BGR
 * order, each padded to a multiple of 4 bytes.
 */
public class BmpUtil {

    private static final int HEADER_SIZE = 54;
    private static final int INFO_HEADER_SIZE = 40;
    private static final int PIXELS_PER_METRE = 2835;

    private BmpUtil() {}

    public static boolean save(Bitmap bitmap, OutputStream outputStream) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Row bytes are rounded up to a multiple of 4. For width 5, 15 bytes become (15 + 3) & ~3
        // = 16, so each row gets one pad byte.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;

        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        // File header: signature, total file size, a zero reserved word, and offset 54, where the
        // pixels start.
        buffer.put((byte) 'B').put((byte) 'M').putInt(HEADER_SIZE + imageSize).putInt(0).putInt(HEADER_SIZE);
        // Info header: its size 40, width, a positive height that marks rows as bottom-up, 1
        // plane, 24 bits, no compression, image size, resolution and zero palette counts.
        buffer.putInt(INFO_HEADER_SIZE).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(imageSize).putInt(PIXELS_PER_METRE).putInt(PIXELS_PER_METRE).putInt(0).putInt(0);

        int[] row = new int[width];
        // Goes from the bitmap's bottom row, y = height - 1, up to 0, reading one row at a time
        // into row.
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                // Each colour int is ARGB, so the low byte is blue, then green, then red; alpha is
                // dropped.
                buffer.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
            }
            for (int padding = width * 3; padding < rowSize; padding++) {
                buffer.put((byte) 0);
            }
        }

        outputStream.write(buffer.array());
        // Returns true whenever it gets this far; failures throw IOException instead.
        return true;
    }
}
