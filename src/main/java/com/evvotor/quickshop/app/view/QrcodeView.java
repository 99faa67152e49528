/*
 * An image view that shows a QR code of the application's device-id JSON, sized to fit inside its
 * padding, over a rounded background. Each size change with a positive height cancels any pending
 * render and schedules a new one 250 ms later on the handler, so a burst of resizes produces one
 * bitmap. Any pending render is dropped on detach.
 */
package com.evvotor.quickshop.app.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.order.barcode.QRCode;

public class QrcodeView extends AppCompatImageView {
    private static final int LAYOUT_DELAY = 250;
    private final Handler handler;
    private final Runnable createQRCode;
    private Drawable backgroundDrawable;

    public QrcodeView(Context context) {
        super(context);
        // A Handler built with no arguments uses the constructing thread's Looper, so the render
        // runs on that thread.
        handler = new Handler();
        createQRCode = createQRBitmapCreationRunnable();
        init();
    }

    public QrcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        createQRCode = createQRBitmapCreationRunnable();
        init();
    }

    public QrcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler();
        createQRCode = createQRBitmapCreationRunnable();
        init();
    }

    public void init() {
        backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.rounded_square);
    }

    private EvvotorApplication getApp() {
        return (EvvotorApplication) getContext().getApplicationContext();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero height would give a non-positive side, so nothing is scheduled then.
        if (getHeight() > 0) {
            backgroundDrawable.setBounds(new Rect());
            // Removing first means only the last of several quick size changes renders.
            handler.removeCallbacks(createQRCode);
            handler.postDelayed(createQRCode, LAYOUT_DELAY);
        }
    }

    private Runnable createQRBitmapCreationRunnable() {
        return () -> {
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // The smaller padded side keeps the code square; for example, 300×400 with padding 10
            // on each edge gives 280×380, so side is 280.
            int side = width < height ? width : height;

            setImageBitmap(
                    QRCode
                            .from(getApp().getDeviceIdJson())
                            .withSize(side, side)
                            .withErrorCorrection(ErrorCorrectionLevel.M)
                            .bitmap()
            );
            // The background is applied only once a code is drawn, so the view has none before the
            // first render.
            setBackgroundDrawable(backgroundDrawable);
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so that a pending render never runs on a detached view.
        handler.removeCallbacks(createQRCode);
        super.onDetachedFromWindow();
    }
}
