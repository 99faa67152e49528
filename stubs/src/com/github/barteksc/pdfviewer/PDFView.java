// Stand-in for the PDF viewer, whose native renderer cannot load here: only the members this app calls; it counts the file's pages, shows the current page number and hands a tapped link (tapLink) to the link handler.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?!s)");
    private static final int BACKGROUND_COLOR = 0xFF9E9E9E;
    private static final int PAGE_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR = 0xFF212121;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxZoom;
    private int pageCount;
    private int currentPage;
    private LinkHandler linkHandler;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    /** What the real viewer does when a link on the page is tapped. */
    public void tapLink(LinkTapEvent event) {
        if (linkHandler != null) {
            linkHandler.handleLinkEvent(event);
        }
    }

    private void load(File file) {
        pageCount = 0;
        currentPage = 0;
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            if (content.startsWith("%PDF")) {
                // Pages are counted by matching /Type /Page in the raw bytes rather than parsed by
                // a PDF library as in the real viewer.
                Matcher matcher = PAGE_OBJECT.matcher(content);
                while (matcher.find()) {
                    pageCount++;
                }
            } else {
                Log.w(TAG, "Not a PDF file: " + file);
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + file, e);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        if (pageCount == 0) {
            return;
        }
        float margin = Math.min(getWidth(), getHeight()) / 20f;
        paint.setColor(PAGE_COLOR);
        canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
        paint.setColor(TEXT_COLOR);
        paint.setTextSize(margin * 2);
        // Unlike the real viewer, no page content is rendered, only a white sheet and "current /
        // count".
        canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
    }

    public class Configurator {

        private final File file;
        private int defaultPage;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * This and the other option setters that set no field ignore their argument, whereas the
         * real Configurator applies them to rendering.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator linkHandler(LinkHandler linkHandler) {
            PDFView.this.linkHandler = linkHandler;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator pageSnap(boolean snap) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public void load() {
            PDFView.this.load(file);
            jumpTo(defaultPage);
        }
    }
}
