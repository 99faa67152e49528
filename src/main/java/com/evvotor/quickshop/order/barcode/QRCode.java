/*
 * Builds QR images on top of AbstractQRCode. The private constructor installs a QRCodeWriter, and
 * the with methods set options on the base class and return this. Each output call builds the
 * matrix from the text afresh and hands it to MatrixToImageWriter. Writer and I/O errors are
 * wrapped in the unchecked QRGenerationException.
 */
package com.evvotor.quickshop.order.barcode;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

/**
 * QR code of a text, built fluently: QRCode.from(text).withSize(w, h).bitmap(). Images are drawn
 * by MatrixToImageWriter with the default MatrixToImageConfig.
 */
public class QRCode extends AbstractQRCode {

    private static final String ERROR_MESSAGE = "Failed to create QR image from text due to underlying exception";

    private final String text;
    /**
     * One default config, shared by every output of this instance.
     */
    private final MatrixToImageConfig matrixToImageConfig = new MatrixToImageConfig();

    private QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    /**
     * Overridden only to narrow the return type to QRCode, so a chain can go on to bitmap().
     */
    @Override
    public QRCode withSize(int width, int height) {
        super.withSize(width, height);
        return this;
    }

    @Override
    public QRCode withErrorCorrection(ErrorCorrectionLevel level) {
        super.withErrorCorrection(level);
        return this;
    }

    /**
     * With no file involved, only WriterException can come out of building the matrix here.
     */
    public Bitmap bitmap() {
        try {
            return MatrixToImageWriter.toBitmap(createMatrix(text), matrixToImageConfig);
        } catch (WriterException e) {
            throw new QRGenerationException(ERROR_MESSAGE, e);
        }
    }

    @Override
    public File file() {
        // Both file variants write into a file from the base class's createTempFile and return
        // that same file.
        try {
            return writeToFile(createTempFile());
        } catch (IOException | WriterException e) {
            throw new QRGenerationException(ERROR_MESSAGE, e);
        }
    }

    @Override
    public File file(String name) {
        try {
            return writeToFile(createTempFile(name));
        } catch (IOException | WriterException e) {
            throw new QRGenerationException(ERROR_MESSAGE, e);
        }
    }

    @Override
    protected void writeToStream(OutputStream stream) throws IOException, WriterException {
        // Writes in the format named by the base class's imageType.
        MatrixToImageWriter.writeToStream(createMatrix(text), imageType.toString(), stream, matrixToImageConfig);
    }

    private File writeToFile(File file) throws IOException, WriterException {
        MatrixToImageWriter.writeToFile(createMatrix(text), imageType.toString(), file, matrixToImageConfig);
        return file;
    }
}
