/*
 * Shows a PDF as a vertical column of page views inside a zoomable layout, drawing pages with
 * PdfRenderer while PDFBox supplies each page's crop box and rotation for hyperlink hit-testing.
 * onViewCreated opens the file and fills the PageInfo array. setupPageViews then adds one view per
 * page and picks focusDpi and poorDpi from the free heap, and only after that are the first pages
 * rendered. All rendering runs on one single-thread scheduled executor, and onMatrixChanged
 * schedules delayed work that paints off-screen pages at poorDpi and lays a device-density strip
 * over visible pages. The two page tasks hand their results to the UI thread and block until it
 * applies them, so onDestroyView must stop the executor before the renderer is closed.
 */
package com.draritia.pppbase;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.draritia.pppbase.models.ContentFile;
import com.draritia.pppbase.models.Node;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the tab Controller and as the zoomable layout's matrix and tap listener. The page views
 * added to pageLayout are kept in step with the pages array, so child i, pages[i] and PDF page i
 * refer to the same page.
 */
public class PdfViewFragment extends Fragment implements Controller, ZoomableLinearLayout.OnMatrixChangedListener, ZoomableLinearLayout.OnSingleTapListener {

    public SetManager setManager;
    public Node node;
    private PdfRenderer renderer;
    private ParcelFileDescriptor fileDescriptor;
    private ZoomableLinearLayout pageLayout;
    /**
     * Single thread, so the renderer, renderPageBitmap and the background updates to each PageInfo
     * are used by one task at a time. isShutdown also serves as the flag that the document cannot,
     * or should no longer, be rendered.
     */
    ScheduledExecutorService executor;
    /**
     * Holds the ScheduledFuture of each delayed task queued by onMatrixChanged, so the next matrix
     * change or onDestroyView can cancel the ones not yet started.
     */
    ArrayList scheduledTasks;
    /**
     * Delay before a scheduled render starts. Each matrix change cancels the tasks still queued,
     * so during a continuous zoom or scroll only tasks from a pause of at least 100 ms get to run.
     */
    private final int renderDelayMs = 100;
    /**
     * A single reusable bitmap. UnfocusedPageTask parks a page's discarded full bitmap here, and
     * renderPageBitmap takes it for the next whole-page render, reconfiguring it when the size
     * differs.
     */
    private Bitmap spareBitmap = null;
    private String tabTag;
    /**
     * DPI for pages near the user: the first three pages at start-up and the base layer under a
     * visible page's strip. setupPageViews halves it until the minimum working set fits in memory.
     */
    private int focusDpi;
    /**
     * DPI for pages away from the viewport. A value of 0 means poor rendering is off, either
     * because it never fit in memory or after an out-of-memory error, and onViewCreated skips
     * rendering when setupPageViews leaves it at 0.
     */
    private int poorDpi;

    /**
     * Rectangle read from a PDFBox page box, in PDF points. The constructor is fed the lower-left
     * X and the lower-left Y, so top holds the bottom edge on PDF's upward y-axis, and
     * getHyperlinkRect subtracts it as such.
     */
    public static class PageBox {
        public float x0;
        public float top;
        public float width;
        public float height;

        public PageBox(float x0, float top, float width, float height) {
            this.x0 = x0;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public float getTop() {
            return top;
        }

        public float getLeft() {
            return x0;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }

    /**
     * Per-page state shared between the executor thread and the UI thread. renderedDpi starts at 0
     * and records what the view shows: the poor or focus DPI after a whole-page render, 0 after
     * blanking, and -1 after a focused strip or a failed render, so the next poor render is not
     * skipped. rendering is the hand-off flag a task waits on while its UI update runs.
     */
    public static class PageInfo {
        PageBox mediaBox;
        PageBox cropBox;
        boolean rendering;
        int rotation = 0;
        int renderedDpi = 0;
        int index = -1;
        /**
         * poorBitmap is the low-DPI whole page, fullBitmap is the whole page at focusDpi when that
         * differs, and focusedBitmap is the strip shown over a visible page. Each one is recycled,
         * or moved to spareBitmap, when it is replaced.
         */
        Bitmap poorBitmap = null;
        Bitmap fullBitmap = null;
        Bitmap focusedBitmap = null;
    }

    private PageInfo[] pages;

    /**
     * Turns a hyperlink rectangle of four numbers (left, top, width, height) into page space
     * relative to the crop box, undoing the page rotation. Braces and commas are only separators,
     * so "{{100,200},{50,20}}" and "{100,200,50,20}" parse alike. Fewer than four numbers make
     * nextToken throw NoSuchElementException, and a non-numeric token makes parseFloat throw. The
     * rotated cases negate a size so that the step after the switch can move the origin back to
     * the smaller corner.
     */
    private RectF getHyperlinkRect(String rectString, PageInfo pageInfo) {
        StringTokenizer st = new StringTokenizer(rectString, "{},");
        PageBox cropBox = pageInfo.cropBox;
        float left = Float.parseFloat(st.nextToken());
        float top = Float.parseFloat(st.nextToken());
        float width = Float.parseFloat(st.nextToken());
        float height = Float.parseFloat(st.nextToken());

        int rotation = pageInfo.rotation;
        float tempLeft, tempTop;
        switch (rotation) {
            case 0:
                tempLeft = left - cropBox.getLeft();
                tempTop = top - cropBox.getTop();
                break;
            case 90:
                tempLeft = top - cropBox.getTop();
                tempTop = cropBox.getWidth() - left;
                width = -width;
                // Swap width and height
                float temp = width;
                width = height;
                height = temp;
                break;
            // With a 612 x 792 crop box and "{100,200,50,20}", this case gives 512 and 592 with
            // sizes -50 and -20. The sign fix below turns that into left 462 and top 572, and the
            // result is RectF(462, 572, 511, 591).
            case 180:
                tempLeft = cropBox.getWidth() - left;
                tempTop = cropBox.getHeight() - top;
                width = -width;
                height = -height;
                break;
            case 270:
                tempLeft = cropBox.getHeight() - top;
                tempTop = left - cropBox.getLeft();
                height = -height;
                // Swap width and height
                temp = width;
                width = height;
                height = temp;
                break;
            // Reached by any rotation other than 0, 90, 180 or 270, such as a negative value left
            // by getPageRotation's remainder.
            default:
                Util.logError("Invalid rotation for page " + pageInfo.index + ": " + pageInfo.rotation);
                // Continuing assuming 0
                tempLeft = left - cropBox.getLeft();
                tempTop = top - cropBox.getTop();
                break;
        }

        left = tempLeft;
        top = tempTop;

        // A negative size means the stored corner is the far edge. Moving the corner by the size
        // and flipping the sign gives a rectangle with positive extent from its smaller corner.
        if (width < 0) {
            left += width;
            width = -width;
        }

        if (height < 0) {
            top += height;
            height = -height;
        }

        // Right and bottom are inclusive pixel edges, hence the minus one. At rotation 0 with a
        // crop box at 0,0, "{100,200,50,20}" yields RectF(100, 200, 149, 219).
        return new RectF(left, top, left + width - 1, top + height - 1);
    }

    /**
     * Tints each of this page's hyperlinks with translucent yellow on the rendered bitmap.
     * renderPageBitmap calls it only in debug builds, passing the matrix it used to place the
     * page.
     */
    private void drawHyperlinks(Bitmap renderedBitmap, int pageNo, Matrix matrix) {
        ContentFile contentFile = node.requireFile();
        // Get the page height to flip the y-axis
        PdfRenderer.Page page = renderer.openPage(pageNo);
        // Page height in points, used to turn the rectangle's upward PDF y values into downward
        // bitmap y values.
        float pageHeight = page.getHeight();
        page.close();

        // Loop through the hyperlinks and draw a rectangle for each one on the renderedBitmap for this page
        for (ContentFile.Hyperlink hyperlink : contentFile.getHyperlinks()) {
            if (hyperlink.getPageNumber() != pageNo) {
                continue;
            }

            RectF pdfRect = getHyperlinkRect(hyperlink.getRect(), pages[pageNo]);
            float left = pdfRect.left;
            float top = pdfRect.top;
            float width = pdfRect.width();
            float height = pdfRect.height();
            // For example, top 200 and height 20 on a 792-point page become y values 592 and 573
            // before the matrix is applied.
            float[] pdfPoints = {
                    left, pageHeight - top, // Top-left corner
                    left + width - 1, pageHeight - (top + height - 1) // Bottom-right corner
            };

            // Transform the PDF coordinates to the renderedBitmap coordinates
            matrix.mapPoints(pdfPoints);
            RectF transformedRect = new RectF(pdfPoints[0], pdfPoints[1], pdfPoints[2], pdfPoints[3]);

            // Create a Canvas object for the renderedBitmap
            Canvas canvas = new Canvas(renderedBitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb( 64, 255, 255, 0 ));
            canvas.drawRect(transformedRect, paint);
        }
    }

    /**
     * Closes the PdfRenderer before its file descriptor and nulls both, so a second call does
     * nothing. A failing descriptor close is only logged.
     */
    private void closeRenderer() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }

        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
                fileDescriptor = null;
            }
        } catch (Exception e) {
            Util.logException(e);
        }
    }

    /**
     * Returns the crop box in PDF points, or the given fallback when PDFBox reports none.
     * loadPageInfo passes the media box as that fallback.
     */
    public static PageBox cropBoxOrDefault(com.tom_roush.pdfbox.pdmodel.PDPage page, PageBox fallback) {
        if (page == null) throw new IllegalArgumentException("Page cannot be null");
        if (fallback == null) throw new IllegalArgumentException("Fallback MediaBox cannot be null");

        com.tom_roush.pdfbox.pdmodel.common.PDRectangle cropBox = page.getCropBox();

        if (cropBox != null) {
            return new PageBox(cropBox.getLowerLeftX(), cropBox.getLowerLeftY(), cropBox.getWidth(), cropBox.getHeight());
        }
        Util.logDebug("CropBox is null, using MediaBox.");
        return fallback;
    }

    /**
     * Unlike the crop box, a missing media box has no fallback and aborts with
     * IllegalStateException.
     */
    public static PageBox getMediaBox(com.tom_roush.pdfbox.pdmodel.PDPage page) {
        if (page == null) throw new IllegalArgumentException("Page cannot be null");

        com.tom_roush.pdfbox.pdmodel.common.PDRectangle mediaBox = page.getMediaBox();
        if (mediaBox == null) throw new IllegalStateException("Page has no MediaBox");

        return new PageBox(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY(), mediaBox.getWidth(), mediaBox.getHeight());
    }

    /**
     * pageNumber must be within 0 to pdf.getNumberOfPages() - 1. The media box is read first because it is the
     * crop box fallback. A page without a media box throws IllegalStateException.
     */
    public static PageInfo loadPageInfo(PDDocument pdf, int pageNumber) {
        if (pdf == null || pageNumber < 0 || pageNumber >= pdf.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid document or page number");
        }

        PageInfo info = new PageInfo();
        // Kept so that errors from getHyperlinkRect can name the page.
        info.index = pageNumber;

        // Get the page
        com.tom_roush.pdfbox.pdmodel.PDPage page = pdf.getPage(pageNumber);

        // Extract PageBox information
        info.rotation = getPageRotation(page);
        info.mediaBox = getMediaBox(page);
        info.cropBox = cropBoxOrDefault(page, info.mediaBox);

        return info;
    }

    /**
     * Reduces the rotation with Java's remainder, so 450 becomes 90 and 360 becomes 0. A value of
     * -90 stays negative and later falls to getHyperlinkRect's default case. A null page counts as
     * unrotated.
     */
    public static int getPageRotation(com.tom_roush.pdfbox.pdmodel.PDPage page) {
        if (page == null) {
            return 0;
        }
        return page.getRotation() % 360;
    }

    /**
     * Adds one page view per PDF page, as wide as the short screen side and as tall as the page's
     * aspect ratio gives, then budgets the free heap to choose focusDpi and poorDpi. When even a
     * minimal view would not fit, it shuts down the executor. Otherwise it halves the DPIs until
     * the working set fits.
     */
    private void setupPageViews() {
        int pageCount = renderer.getPageCount();

        Util.logDebug("MemoryClass is " + Util.getActivityManager().getMemoryClass());
        Util.logDebug("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());
        Runtime.getRuntime().gc();
        // Heap still obtainable: the room the heap may still grow (max minus total) plus what is
        // free inside it now. The gc call just before makes the free part more current.
        long memoryAvailable = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
        Util.logDebug("Available memory is " + memoryAvailable);

        focusDpi = poorDpi = Util.getDensityDpi();

        int sizeNeededForLargestFull = 0;
        long sizeNeededForAllPoor = 0;
        int minScreenDimension = Util.getMinScreenDimension();
        for (int i = 0; i < pageCount; i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            float width = page.getWidth();
            float height = page.getHeight();
            page.close();

            // For example, a 612 x 792 point page on a 1080-pixel short side gets a view 1397
            // pixels tall.
            int pageHeight = (int) (minScreenDimension * (height / width));

            // Bytes for an ARGB_8888 bitmap of that view: 1080 x 1397 x 4 = 6,035,040. The largest
            // single page bounds the full cache, and the sum over all pages bounds the poor cache.
            int requiredHeapFull = minScreenDimension * pageHeight * 4;
            sizeNeededForLargestFull = Math.max(sizeNeededForLargestFull, requiredHeapFull);
            sizeNeededForAllPoor += requiredHeapFull;

            MinSizeView pageView = new MinSizeView(Util.getAppContext());
            pageView.setMinimumWidth(minScreenDimension);
            pageView.setMinimumHeight(pageHeight);
            pageView.minWidth = minScreenDimension;
            pageView.minHeight = pageHeight;
            pageView.pointHeight = (int) height;
            pageView.pointWidth = (int) width;
            pageView.pageIndex = i;

            // Add the page view to the layout
            pageLayout.addView(pageView);
        }

        int maxScreenDimension = Util.getMaxScreenDimension();
        int areaScreen = minScreenDimension * maxScreenDimension;
        // One screen-sized ARGB_8888 bitmap, which at 1080 x 2400 is 10,368,000 bytes.
        // sizeAvailableForScreen is what remains after reserving one.
        long sizeNeededForScreen = areaScreen * 4;
        long sizeAvailableForScreen = memoryAvailable - sizeNeededForScreen;
        // Minimum working set: three screen bitmaps plus two copies of the largest full page. With
        // the numbers above that is 31,104,000 + 12,070,080 = 43,174,080 bytes.
        int sizeNeededForMin = areaScreen * 3 * 4 + sizeNeededForLargestFull * 2;

        // Not enough memory to even view the document
        if (sizeNeededForScreen * 3 > sizeAvailableForScreen) {
            // Reached when fewer than three more screens fit after the first. Shutting down the
            // executor is the signal onViewCreated reads to stop before any rendering.
            Util.logError(Util.getFormattedString(R.string.error_out_of_memory, setManager.getSetMetaManager().getName(), setManager.getSetMetaManager().getId(), sizeAvailableForScreen / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()));
            executor.shutdown();
            return;
        }

        // Check if we have enough memory to run at full DPI
        while (sizeNeededForMin > sizeAvailableForScreen) {
            // Halving the DPI quarters each page's pixel count, hence the division by four. The
            // loop ends because once the page term reaches zero, the remaining three-screen term
            // equals what the check above already admitted.
            focusDpi /= 2;
            poorDpi /= 2;
            sizeNeededForLargestFull /= 4;
            sizeNeededForMin = areaScreen * 3 * 4 + sizeNeededForLargestFull * 2;
        }

        // The DPI was reduced, so the user is told that rendering quality was lowered, with the
        // heap figures in MB.
        if (focusDpi != Util.getDensityDpi()) {
            // Not enough memory to run at full DPI
            Util.enqueueMessage(R.string.automatically_reducing_rendering_quality, Util.getFormattedString(R.string.out_of_memory, setManager.getSetMetaManager().getName(), setManager.getSetMetaManager().getId(), sizeAvailableForScreen / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), setManager.getSetMetaManager().getId(), true, false, true, false);
        }

        // Reduce poor DPI if we would run out of memory
        long extraMemory = sizeAvailableForScreen - sizeNeededForMin;
        // The memory left after the working set has to hold the poor bitmaps of every page at
        // once, and each halving quarters that total again. Enough halvings can bring the integer
        // poorDpi to 0, and onViewCreated then skips rendering.
        while (sizeNeededForAllPoor > extraMemory) {
            poorDpi /= 2;
            sizeNeededForAllPoor /= 4;
        }
    }

    /**
     * First passes a null matrix to onMatrixChanged, which only cancels the queued tasks. It then
     * submits a blanking task (dpi 0) for every page whose renderedDpi differs from poorDpi.
     * Callers set poorDpi to 0 first, so every page not already blank is cleared and its bitmaps
     * are freed. refreshLayout also asks pageLayout to refresh.
     */
    private void refreshPages(boolean refreshLayout) {
        if (executor.isShutdown()) {
            Util.logDebug("ExecutorService has been shut down.");
            return;
        }

        // Cancel all pending focused renders
        onMatrixChanged(null, 0, 0);

        for (int i = 0; i < pageLayout.getChildCount(); i++) {
            if (pages[i].renderedDpi != poorDpi) {
                UnfocusedPageTask task = new UnfocusedPageTask(i, 0);
                // Submitted without delay and not added to scheduledTasks, so a later matrix
                // change cannot cancel these tasks. The single thread runs them after whatever is
                // already queued.
                executor.submit(task);
            }
        }

        if (refreshLayout) {
            pageLayout.refresh();
        }
    }

    /**
     * Replaces one page's image with a whole-page bitmap at the given DPI, or with a transparent
     * drawable when dpi is 0, and frees the page's focused and full bitmaps. The bitmap is built
     * on the executor thread. The task then blocks until the UI thread has swapped the view, and
     * only then records renderedDpi.
     */
    private class UnfocusedPageTask implements Runnable
    {
        int dpi;
        int pageIndex;

        UnfocusedPageTask(int pageIndex, int dpi) { this.dpi = dpi; this.pageIndex = pageIndex; }

        @Override
        public void run() {
            MinSizeView pageView = (MinSizeView) pageLayout.getChildAt(pageIndex);
            PageInfo pageInfo = pages[pageIndex];

            Util.logDebug("Running unfocused page " + pageIndex + ", renderedDpi = " + pageInfo.renderedDpi);

            // If this page is already rendered at this DPI then skip it
            if (pageInfo.renderedDpi == dpi) {
                // A matching renderedDpi means the view already shows this result. A focused page
                // carries -1, so it is never skipped here.
                return;
            }
            Drawable drawable;
            if (dpi == 0) {
                drawable = new ColorDrawable(Color.TRANSPARENT);
            } else {
                Bitmap bitmap;
                // Reuses the cached poor bitmap when there is one, so returning a page to poor
                // quality after it was focused needs no new render.
                if (dpi == poorDpi && pageInfo.poorBitmap != null) {
                    Util.logDebug("Page " + pageIndex + ": Using renderBitmapPoor");
                    bitmap = pageInfo.poorBitmap;
                } else {
                    bitmap = renderPage(pageIndex, dpi);
                    // renderPage passes no matrix, and the whole-page path of renderPageBitmap
                    // either returns a bitmap or throws, so this branch guards a case that should
                    // not arise.
                    if (bitmap == null) {
                        Util.logError("Received null bitmap from rendering unfocused. Please report this.");
                        return;
                    }
                    // Set the pdf bitmap for this page
                    if (dpi == poorDpi) {
                        pageInfo.poorBitmap = bitmap;
                    } else {
                        Util.logDebug("Unexpected request for " + dpi + " DPI when _poorDpi is " + poorDpi);
                    }
                }
                drawable = new BitmapDrawable(getResources(), bitmap);
            }

            // Stops before posting to the UI once onDestroyView has shut the executor down, so no
            // view is touched after teardown begins.
            if (executor.isShutdown()) {
                Util.logDebug("ExecutorService has been shut down.");
                return;
            }
            Drawable finalDrawable = drawable;
            Runnable updateUi = new Runnable() {
                @Override
                public void run() {
                    Util.logDebug("Setting poorDpi " + poorDpi + " drawable for page " + pageIndex);

                    // We will create a new view every time
                    AppCompatImageView imageView = new MinSizeView(pageView);
                    imageView.setImageDrawable(finalDrawable);
                    pageLayout.replaceView(imageView, pageIndex);

                    // The whole-page image now covers the page, so the focused strip is no longer
                    // shown and its memory is released.
                    if (pageInfo.focusedBitmap != null) {
                        Util.logDebug("calling recycle on renderedBitmapFocused of size "
                                + String.format(Locale.getDefault(), "%.2f", pageInfo.focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                        pageInfo.focusedBitmap.recycle();
                        pageInfo.focusedBitmap = null;
                    }

                    // Keep the full bitmap as the spare bitmap
                    if (pageInfo.fullBitmap != null) {
                        // Only one spare is kept, so the previous one is recycled before it is
                        // replaced.
                        if (spareBitmap != null) {
                            spareBitmap.recycle();
                        }
                        Util.logDebug("Recycling page " + pageIndex + " full bitmap to spare");
                        spareBitmap = pageInfo.fullBitmap;
                        pageInfo.fullBitmap = null;
                    }

                    // When blanking, the poor bitmap is released too, so a blanked page holds no
                    // bitmaps. A gc is then requested to return the memory.
                    if (finalDrawable instanceof ColorDrawable) {
                        if (pageInfo.poorBitmap != null) {
                            pageInfo.poorBitmap.recycle();
                            pageInfo.poorBitmap = null;
                        }
                        Runtime.getRuntime().gc();
                    }

                    // Inside this anonymous Runnable, this is updateUi itself, the same monitor
                    // the executor thread waits on, so notify reaches that thread.
                    synchronized (this) {
                        // Set to false to let all threads know we're done updating
                        pageInfo.rendering = false;
                        notify();  // Wake up the background thread(s)
                    }
                }
            };

            try {
                // rendering is set while the monitor is held, and the UI runnable cannot enter its
                // synchronized block until wait releases the monitor. The notify therefore cannot
                // arrive before the wait and be lost, and the loop also absorbs spurious wakeups.
                synchronized (updateUi) {
                    // Queue up an update on the UI thread
                    pageInfo.rendering = true;
                    DataManager.requireTabActivity().runOnUiThread(updateUi);

                    // Wait until the UI thread has applied the update
                    while (pageInfo.rendering) {
                        updateUi.wait();
                    }
                }
            } catch (InterruptedException e)
            {
            }
            // Recorded after the UI has shown the result. An InterruptedException ends the wait
            // early, but execution still reaches this line.
            pageInfo.renderedDpi = dpi;
        }
    }

    /**
     * Renders a visible page as a LayerDrawable with two layers. The bottom layer is a whole-page
     * base at focusDpi. The top layer is a device-density strip covering only the page's on-screen
     * part under the captured matrix. drawBounds sizes the base layer and insetBounds places the
     * strip layer.
     */
    private class OffscreenPageTask implements Runnable
    {
        Matrix matrix;
        int pageIndex;
        float[] clipRect;
        float[] drawBounds;
        float[] insetBounds;

        OffscreenPageTask(int pageIndex, Matrix matrix, float[] clipRect, float[] drawBounds, float[] insetBounds) {
            this.matrix = matrix;
            this.pageIndex = pageIndex;
            this.clipRect = clipRect;
            this.drawBounds = drawBounds;
            this.insetBounds = insetBounds;
        }

        @Override
        public void run() {
            Util.logDebug("Page " + pageIndex + " running...");

            PageInfo pageInfo = pages[pageIndex];
            MinSizeView pageView = (MinSizeView) pageLayout.getChildAt(pageIndex);

            int densityDpi = Util.getDensityDpi();
            Bitmap unfocusedBitmap;
            // When focus and poor DPI are equal, the cached poor bitmap already serves as the base
            // layer. Otherwise the cached full bitmap is used, or rendered once and kept.
            if (focusDpi == poorDpi && pageInfo.poorBitmap != null) {
                unfocusedBitmap = pageInfo.poorBitmap;
            } else {
                unfocusedBitmap = pageInfo.fullBitmap;
                if (unfocusedBitmap == null) {
                    try {
                        unfocusedBitmap = renderPage(pageIndex, focusDpi);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        Util.logDebug( "Ran out of memory during rendering. Ceasing off-screen rendering." );
                        // The poorDpi check makes only the first out-of-memory failure disable
                        // poor rendering and clear the pages. refreshPages runs on the UI thread,
                        // which owns scheduledTasks, and submits to this same single-thread
                        // executor, so the clearing runs after this task.
                        if (poorDpi != 0) {
                            poorDpi = 0;  // Do not try to ever render poorly now
                            DataManager.requireTabActivity().runOnUiThread(() -> refreshPages(true));
                        }
                        unfocusedBitmap = null;
                    }
                    if (unfocusedBitmap == null) {
                        return;
                    }
                    // Set the pdf bitmap for this page
                    if (focusDpi == poorDpi) {
                        // Caches the new base under the field that matches its DPI, so
                        // UnfocusedPageTask can reuse a poor bitmap or move a full one to
                        // spareBitmap.
                        pageInfo.poorBitmap = unfocusedBitmap;
                    } else {
                        pageInfo.fullBitmap = unfocusedBitmap;
                    }
                }
            }

            BitmapDrawable unfocusedDrawable = new BitmapDrawable(getResources(), unfocusedBitmap);

            // Render the bitmap
            Bitmap renderedBitmap;
            try {
                // Renders at device density through the captured matrix. This returns null when
                // the page has moved entirely outside the layout, and then nothing is posted and
                // renderedDpi keeps its value.
                renderedBitmap = renderPageSafely(pageIndex, densityDpi, matrix);
            } catch (OutOfMemoryError outOfMemoryError) {
                Util.logDebug( "Ran out of memory during rendering. Ceasing off-screen rendering." );
                // Same first-failure rule as for the base render above.
                if (poorDpi != 0) {
                    poorDpi = 0;  // Do not try to ever render poorly now
                    DataManager.requireTabActivity().runOnUiThread(() -> refreshPages(true));
                }
                renderedBitmap = null;
            }
            if (renderedBitmap != null) {
                BitmapDrawable renderedDrawable = new BitmapDrawable(getResources(), renderedBitmap);
                BitmapDrawable[] drawables = {unfocusedDrawable, renderedDrawable};

                if (executor.isShutdown()) {
                    Util.logDebug("ExecutorService has been shut down.");
                    return;
                }
                LayerDrawable layerDrawable = new LayerDrawable(drawables);
                Runnable updateUi = new Runnable() {
                    @Override
                    public void run() {
                        // The base layer spans the whole zoomed page from the origin, and the
                        // strip layer is inset so it covers only the visible span.
                        drawables[0].setBounds((int) drawBounds[0], (int) drawBounds[1], (int) drawBounds[2], (int) drawBounds[3]);
                        layerDrawable.setLayerInset(1, (int) insetBounds[0], (int) insetBounds[1], (int) insetBounds[2], (int) insetBounds[3]);

                        // Only display the rendered bitmap if the matrix hasn't changed
                        float[] currMatrix = new float[9];
                        matrix.getValues(currMatrix);
                        // The captured matrix is a copy taken when the task was scheduled. If the
                        // user has zoomed or scrolled since, the strip would land in the wrong
                        // place, so it is recycled instead.
                        if (Arrays.equals(currMatrix, pageLayout.getMatrixValues())) {
                            Util.logDebug("Setting drawable for page " + pageIndex + ".");
                            pageView.setImageDrawable(layerDrawable);
                            pageLayout.invalidate();
                            if (pageInfo.focusedBitmap != null) {
                                Util.logDebug("calling recycle on renderedBitmapFocused of size "
                                        + String.format(Locale.getDefault(), "%.2f", pageInfo.focusedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
                                pageInfo.focusedBitmap.recycle();
                                pageInfo.focusedBitmap = null;
                            }
                            // The strip bitmap is kept so the next strip or a whole-page update
                            // can recycle it.
                            pageInfo.focusedBitmap = drawables[1].getBitmap();
                        } else {
                            Util.logDebug("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
                            drawables[1].getBitmap().recycle();
                        }

                        synchronized (this) {
                            // Set to false to let all threads know we're done updating
                            pageInfo.rendering = false;
                            notify();  // Wake up the background thread(s)
                        }
                    }
                };

                try {
                    synchronized (updateUi) {
                        // Queue up an update on the UI thread
                        pageInfo.rendering = true;
                        DataManager.requireTabActivity().runOnUiThread(updateUi);

                        // Wait until the UI thread has applied the update
                        while (pageInfo.rendering) {
                            updateUi.wait();
                        }
                    }
                } catch (InterruptedException e)
                {
                }
                // -1 matches neither DPI, so the next UnfocusedPageTask for this page re-renders
                // instead of skipping.
                pageInfo.renderedDpi = -1;
            }
        }
    }

    /**
     * Whole-page render. With no matrix, renderPageBitmap sizes the bitmap from the DPI and may
     * reuse spareBitmap.
     */
    private Bitmap renderPage(int pageIndex, int dpi) {
        return renderPageSafely(pageIndex, dpi, null);
    }

    /**
     * Only logs; OutOfMemoryError and every exception are rethrown, so callers see the same
     * failures. Rethrowing a variable of type Exception compiles because renderPageBitmap declares
     * no checked exceptions, so only unchecked ones can reach this handler.
     */
    private Bitmap renderPageSafely(int pageIndex, int dpi, Matrix matrix) {
        try {
            return renderPageBitmap(pageIndex, dpi, matrix);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            Util.logDebug("Ran out of memory rendering page " + pageIndex);
            throw outOfMemoryError;
        }
        catch (Exception exception) {
            Util.logDebug(exception.toString());
            Util.logDebug(exception.getMessage());
            Util.logDebug("Failed to render page " + pageIndex + " due to unexpected exception.");
            throw exception;
        }
    }

    /**
     * Runs once on the executor after onViewCreated and posts each bitmap to its view. Pages 0 to
     * 2 are rendered at focusDpi and the rest at poorDpi, so with 10 pages, pages 0, 1 and 2 use
     * focusDpi and pages 3 to 9 use poorDpi. The first out-of-memory error blanks that page, turns
     * poor rendering off, posts refreshPages to blank the others and ends the loop.
     */
    private void renderInitialPages() {
        Util.logDebug("Rendering initial pages.");

        // Measured before rendering, and used only in the user message of the out-of-memory
        // branch.
        long memoryAvailable = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();

        int pageCount = renderer.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            // Checked for each page, so a teardown during start-up stops the loop between pages.
            if (executor.isShutdown()) {
                return;
            }
            PageInfo pageInfo = pages[i];

            int dpi = focusDpi;
            if (i > 2) {
                dpi = poorDpi;
            }

            // Render the bitmap
            MinSizeView pageView = (MinSizeView) pageLayout.getChildAt(i);
            try {
                Bitmap bitmap = renderPage(i, dpi);

                Util.logDebug("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");

                DataManager.requireTabActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The post may run after the fragment is detached. isAdded keeps
                        // getResources, which would then throw, from being called.
                        if (isAdded()) {
                            pageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                });

                pageInfo.renderedDpi = dpi;
                // When focusDpi equals poorDpi the first test wins, so every page is cached as its
                // poor bitmap.
                if (dpi == poorDpi) {
                    pageInfo.poorBitmap = bitmap;
                } else if (dpi == focusDpi) {
                    pageInfo.fullBitmap = bitmap;
                } else {
                    Util.logError("Unexpected DPI in renderInitialPages: " + dpi);
                }
            }
            catch (OutOfMemoryError e) {
                DataManager.requireTabActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            pageView.setImageResource(android.R.color.transparent);
                        }
                    }
                });
                pageInfo.renderedDpi = -1;
                if (pageInfo.poorBitmap != null) {
                    pageInfo.poorBitmap.recycle();
                    pageInfo.poorBitmap = null;
                }

                poorDpi = 0;  // Do not try to ever render poorly now
                // refreshLayout is false here. The blanking tasks that refreshPages submits queue
                // behind this task on the same thread.
                DataManager.requireTabActivity().runOnUiThread(() -> refreshPages(false));

                Util.enqueueMessage(R.string.automatically_reducing_rendering_quality, Util.getFormattedString(R.string.out_of_memory, setManager.getSetMetaManager().getName(), setManager.getSetMetaManager().getId(), memoryAvailable / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), setManager.getSetMetaManager().getId(), true, false, true, false);
                return;
            }
        }
        Util.logDebug("Done rendering initial pages.");
    }

    /**
     * Rasterizes one page. With a null matrix it makes a whole page whose width is the short
     * screen side scaled by dpi over the device density. With a matrix it makes a strip as wide as
     * pageLayout that covers only the page's visible rows, drawn through the layout's zoom. It
     * returns null only in strip mode, when the page lies outside the layout.
     */
    private Bitmap renderPageBitmap(int pageIndex, int dpi, Matrix matrix) {
        MinSizeView pageView = (MinSizeView) pageLayout.getChildAt(pageIndex);

        int minScreenDimension = Util.getMinScreenDimension();
        PdfRenderer.Page page = renderer.openPage(pageIndex);
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        float pageHeightWidthRatio = pageHeight / pageWidth;
        int renderedWidth = minScreenDimension;
        int renderedHeight = (int) (minScreenDimension * pageHeightWidthRatio);

        // Create a new Matrix to scale the page
        float scaleFactor = (float) minScreenDimension / Util.getDensityDpi();
        Matrix scaleMatrix = new Matrix();
        // Maps page points to the page view's base size, which is the coordinate space the zoom
        // matrix works in.
        scaleMatrix.postScale(minScreenDimension / pageWidth, renderedHeight / pageHeight);

        Bitmap renderedBitmap = null;
        float pageTop = 0;
        if (matrix != null) {
            int top = 0;
            int bottom = 0;

            // Adjust the clip rectangle for the current position of the parent
            pageTop = pageView.getTop();
            // Moves the page to its place in the column before the zoom is applied, so the matrix
            // sees layout coordinates.
            scaleMatrix.postTranslate(0, pageTop);
            scaleMatrix.postConcat(matrix);

            float[] points = {
                    0, pageView.getTop(),
                    0, pageView.getBottom() };
            matrix.mapPoints(points);
            top = (int)points[1];
            bottom = (int)points[3];

            // Ensure the top and bottom are within the layout
            top = Math.max(0, top);
            bottom = Math.min(pageLayout.getHeight(), bottom);

            // A page above or below the viewport leaves an empty or inverted span after clamping.
            // For example, a page mapped from 2100 to 3500 in a 2000-pixel layout gives top 2100
            // and bottom 2000, and no bitmap is made.
            if (top >= bottom) {
                Util.logDebug("Page " + pageIndex + " is already off-screen. Cancelling rendering: " + top + ", " + bottom);
                page.close();
                return null;
            }

            renderedBitmap = Bitmap.createBitmap(pageLayout.getWidth(), bottom - top, Bitmap.Config.ARGB_8888);
            Util.logDebug("Page " + pageIndex + " created a focused bitmap of size " + renderedBitmap.getWidth() + ", " + renderedBitmap.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", renderedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB)" );

            // Apply the translation to the scale matrix
            scaleMatrix.postTranslate(0, -top);

            // Draw white background
            renderedBitmap.eraseColor(Color.WHITE);
        }

        int scaledWidth = renderedWidth;
        int scaledHeight = renderedHeight;
        // Compared against the display's own density, so a request at device density keeps exactly
        // the base view size.
        if (dpi != getResources().getDisplayMetrics().densityDpi) {
            scaledWidth = (int) (scaleFactor * dpi);
            scaledHeight = (int) (scaledWidth * pageHeightWidthRatio);
        }

        if (renderedBitmap == null) {
            // Try to use the spare bitmap
            if (spareBitmap != null) {
                // The spare is cleared to white before reuse so that no earlier page shows through
                // where this page draws nothing.
                spareBitmap.eraseColor(Color.WHITE);
                if (spareBitmap.getWidth() == scaledWidth && spareBitmap.getHeight() == scaledHeight) {
                    renderedBitmap = spareBitmap;
                    spareBitmap = null;
                    Util.logDebug("Page " + pageIndex + ": Using DPI " + dpi + ", utilizing spare bitmap." );
                } else {
                    try {
                        // reconfigure throws IllegalArgumentException when the spare's allocation
                        // is too small for the new size. The spare is then kept, and a new bitmap
                        // is allocated below.
                        spareBitmap.reconfigure(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                        renderedBitmap = spareBitmap;
                        spareBitmap = null;
                        Util.logDebug("Page " + pageIndex + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap." );
                    } catch (IllegalArgumentException e) {
                        Util.logDebug("Unable to reconfigure spare.");
                    }
                }
            }
        }

        if (renderedBitmap == null) {
            renderedBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            Util.logDebug("Page " + pageIndex + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", renderedBitmap.getAllocationByteCount() / 1024.0f / 1024.0f) + "MB");
        }

        float[] bitmapCorners = { 0, 0, scaledWidth, scaledHeight };
        float[] pageCorners = { 0, 0, pageWidth, pageHeight };
        if (matrix != null) {
            // In strip mode the page corners are mapped through scaleMatrix, so bitmapCorners becomes
            // the page's rectangle within the strip. In whole-page mode it keeps the bitmap size
            // and is not used.
            scaleMatrix.mapPoints(bitmapCorners, pageCorners);
        }
        int clipWidth = (int)(bitmapCorners[2] - bitmapCorners[0]);
        int clipHeight = (int)(bitmapCorners[3] - bitmapCorners[1]);

        if (matrix != null) {
            Matrix renderMatrix = new Matrix();
            // Builds the scale and the translation from the mapped corners, which places the
            // page's rectangle at its position within the strip.
            renderMatrix.setScale(clipWidth / pageWidth, clipHeight / pageHeight);
            renderMatrix.postTranslate((int) bitmapCorners[0], (int) bitmapCorners[1]);

            // Render the page directly
            page.render(renderedBitmap, null, renderMatrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } else {
            // With no transform, PdfRenderer scales the page to fill the whole bitmap.
            page.render(renderedBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        page.close();

        if (Util.isDebugBuild()) {
            // scaleMatrix maps page points into the bitmap, through the zoom in strip mode and to
            // the base view size otherwise, so the tints line up with the drawn page.
            drawHyperlinks(renderedBitmap, pageIndex, scaleMatrix);
        }

        return renderedBitmap;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_pdf, container, false);
    }

    /**
     * Teardown order matters. Pending and running tasks are stopped and awaited before the
     * renderer they use is closed. The matrix is stored in the arguments so that the view returns
     * to the same place when it is recreated from the back stack.
     */
    @Override
    public void onDestroyView() {
        Bundle arguments = requireArguments();

        arguments.putFloatArray("matrix", pageLayout.getMatrixValues());
        arguments.putFloat("scaleFactor", pageLayout.getScaleFactor());

        // shutdownNow interrupts a running task, which ends any wait for a UI update, and the
        // isShutdown checks in the tasks keep them from posting new updates.
        executor.shutdownNow();
        for (Object obj : scheduledTasks) {
            ScheduledFuture future = (ScheduledFuture) obj;
            future.cancel(false);
        }
        scheduledTasks.clear();
        try {
            // Waits up to five seconds for a running render to finish, so that it does not use the
            // renderer after closeRenderer.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                Util.logDebug("Failed to shut down executor service.");
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        closeRenderer();

        Util.logDebug("Removing all views.");
        pageLayout.removeAllViews();
        // Dropping the array and the spare releases the cached bitmaps together with the views,
        // before the final gc request.
        pages = null;
        spareBitmap = null;
        closeRenderer();

        Runtime.getRuntime().gc();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Util.logCallerTrace();
        super.onSaveInstanceState(bundle);
        // Same keys as onDestroyView and onViewCreated use, so a recreated view returns to this position.
        bundle.putFloatArray("matrix", pageLayout.getMatrixValues());
        bundle.putFloat("scaleFactor", pageLayout.getScaleFactor());
    }

    /**
     * Opens the PDF of the given node, builds the per-page info, budgets memory, starts the
     * initial render, restores the previous position and wires up the optional formulary button.
     * Early returns for missing arguments, no active set, a file that cannot be opened or too
     * little memory leave the view empty.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before any early return, so onDestroyView and onMatrixChanged find an executor and task
        // list.
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledTasks = new ArrayList();

        pageLayout = view.findViewById(R.id.pdf_content);
        pageLayout.setOnMatrixChangedListener(this);
        pageLayout.setOnSingleTapListener(this);

        Bundle arguments = getArguments();
        if (arguments == null) {
            Util.logError("PDFViewFragment created without arguments.");
            return;
        }

        // The "protocol" argument carries the UID of the node whose file is shown.
        int nodeUID = arguments.getInt("protocol");

        setManager = DataManager.getActiveSet();
        if (setManager == null) {
            Util.showSettingsTab();
            return;
        }

        node = setManager.findNode(nodeUID);
        if (node == null) {
            Util.reportFatalError("Passed node UID " + nodeUID + " to new PDFViewFragment but there is no such node.");
        }

        // Open the PDF file
        File pdfFile = new File(setManager.getSetDirectory(), node.requireFile().getName());
        try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
            // PDFBox is used here only to read page boxes and rotation for hyperlinks. PdfRenderer
            // does all of the drawing.
            PDFBoxResourceLoader.init(Util.getAppContext());
            PDDocument parser = PDDocument.load(pdfFile);

            // Preallocate PageInfo array based on page count
            pages = new PageInfo[renderer.getPageCount()];

            // Populate PageInfo for all pages
            try {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    PageInfo pageInfo = loadPageInfo(parser, i);
                    pages[i] = pageInfo;
                }
            } finally {
                // The parser is closed as soon as the boxes have been copied into PageInfo, even
                // when a page fails.
                parser.close();
            }
        }
        catch (Exception e) {
            // Any failure while opening or parsing leaves the fragment without pages and stops
            // before setupPageViews.
            Util.logException(e);
            return;
        }

        setupPageViews();

        // Not enough memory to view the document, return now
        if (poorDpi == 0 || executor.isShutdown()) {
            return;
        }

        // Render the PDF asynchronously
        executor.submit(new Runnable() {
            @Override
            public void run() {
                renderInitialPages();
            }
        });

        // Restore order: a matrix saved in the arguments by onDestroyView wins. Next comes a
        // "page" value, treated as 1-based and turned into a 0-based index. Last is the saved
        // instance state.
        if (arguments.containsKey("matrix")) {
            pageLayout.restoreMatrix(arguments.getFloatArray("matrix"), arguments.getFloat("scaleFactor"));
        } else if (arguments.containsKey("page")) {
            pageLayout.pendingPageIndex = arguments.getInt("page") - 1;
        } else if (savedInstanceState != null) {
            pageLayout.restoreMatrix(savedInstanceState.getFloatArray("matrix"), savedInstanceState.getFloat("scaleFactor"));
        }

        String jsonPediatric = node.getFormularyCardPediatric();
        String jsonAdult     = node.getFormularyCardAdult();
        // The button is shown only when the node has both pediatric and adult card data.
        if (jsonPediatric != null && jsonAdult != null) {
            ImageButton button = view.findViewById(R.id.imageButtonFormularyCard);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                // Opens a transparent Flutter activity on a cached engine, then asks Dart to show
                // the card with these values. Weight and adult are passed only when they are
                // known.
                startActivity(
                        new io.flutter.embedding.android.FlutterActivity.CachedEngineIntentBuilder(FlutterActivityNoCancel.class, "PediSTAT flutter engine")
                                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent) // transparent background
                                .build(DataManager.requireTabActivity())
                );

                Map<String,Object> cardArguments = new HashMap<String, Object>();
                cardArguments.put("pediatricJson", jsonPediatric);
                cardArguments.put("adultJson"    , jsonAdult);
                cardArguments.put("category"     , node.getLongName());
                cardArguments.put("subCategory"  , "All");
                Double weight = DataManager.shared().getPatientWeight();
                if (weight != null) {
                    cardArguments.put("weight", weight);
                }
                Boolean isAdult = DataManager.shared().getPatientIsAdult();
                if (isAdult != null) {
                    cardArguments.put("adult", isAdult);
                }
                DataManager.getFlutterMessageHandler().invokeDartMethod(
                        "showCard",
                        cardArguments,
                        res -> {
                            // Any result other than Boolean true makes this call tell the Flutter
                            // side to dismiss.
                            if (!(res instanceof Boolean) || !(Boolean) res) {
                                DataManager
                                        .getFlutterMessageHandler()
                                        .invokeDartMethod("dismiss", null, dismissResult -> null);
                            }
                            return null;
                        }
                );
            });
        }
    }

    /**
     * Receives the layout's new matrix and visible range. It cancels every queued scheduled task,
     * then schedules, 100 ms out, a poor render for each off-screen page not already at poorDpi
     * and a focused render for each visible page. A null matrix only cancels.
     */
    @Override
    public void onMatrixChanged(Matrix matrix, int firstVisibleChild, int lastVisibleChild) {

        if (executor.isShutdown()) {
            Util.logDebug("ExecutorService has been shut down.");
            return;
        }

        for (Object obj : scheduledTasks) {
            ScheduledFuture future = (ScheduledFuture) obj;
            // cancel(false) stops tasks that have not started but lets a running render finish.
            future.cancel(false);
        }
        scheduledTasks.clear();

        if (matrix == null) {
            return;
        }

        matrix = new Matrix(matrix);  // Make a copy

        // Handle pages that are not visible
        for (int i = 0; i < pageLayout.getChildCount(); i++) {
            // Skip visible pages
            if (i >= firstVisibleChild && i <= lastVisibleChild) {
                continue;
            }

            PageInfo pageInfo = pages[i];

            // Skip if already rendered
            if (pageInfo.renderedDpi == poorDpi) {
                continue;
            }

            UnfocusedPageTask task = new UnfocusedPageTask(i, poorDpi);
            scheduledTasks.add(executor.schedule(task, renderDelayMs, TimeUnit.MILLISECONDS));
        }

        // Handle pages that are visible
        for (int i = firstVisibleChild; i <= lastVisibleChild; i++) {
            MinSizeView pageView = (MinSizeView) pageLayout.getChildAt(i);

            // Calculate the scaled size of the drawable
            float[] baseBounds = { 0, 0, pageView.minWidth, pageView.minHeight };
            float[] drawBounds = new float[4];
            matrix.mapPoints(drawBounds, baseBounds);
            // Keeps only the zoomed size, with the origin at 0,0. A 1080 x 1397 base under a 2x
            // zoom gives {0, 0, 2160, 2794} wherever the page is panned.
            drawBounds[2] -= drawBounds[0];
            drawBounds[0] = 0;
            drawBounds[3] -= drawBounds[1];
            drawBounds[1] = 0;

            // Calculate the bottom and top limits of the drawing
            float[] points = {
                    0, pageView.getTop(),
                    pageView.getRight(),
                    pageView.getBottom() };
            float[] mappedPoints = new float[4];
            matrix.mapPoints(mappedPoints, points);
            // Clamps the mapped page to the layout's height. For example, a mapped top of -500 and
            // bottom of 2294 in a 2000-pixel layout give a clip from 0 to 2000.
            float newTop = Math.max(0, mappedPoints[1]);
            float newBottom = Math.min(pageLayout.getHeight(), mappedPoints[3]);
            float[] clipRect = { 0, newTop, pageLayout.getWidth(), newBottom };

            // Distance from each mapped page edge inward to the clip. In the example above the top
            // and bottom insets are 500 and 294, which is where the strip layer sits on the page
            // drawable.
            float[] insetBounds = {
                    clipRect[0] - mappedPoints[0],
                    clipRect[1] - mappedPoints[1],
                    mappedPoints[2] - clipRect[2],
                    mappedPoints[3] - clipRect[3]
            };

            // Every task from this call shares the copied matrix, which OffscreenPageTask compares
            // with the layout's current values before it shows its strip.
            OffscreenPageTask offscreenPageTask = new OffscreenPageTask(i, matrix, clipRect, drawBounds, insetBounds);
            scheduledTasks.add(executor.schedule(offscreenPageTask, renderDelayMs, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Reports whether onViewCreated found a set and a node, and shows a toast when it did not.
     */
    @Override
    public boolean isReady() {
        if (setManager == null || node == null) {
            Toast.makeText(Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The tag is passed on when a hyperlink opens another fragment in the same tab.
     */
    @Override
    public void setTabTag(String tag) {
        tabTag = tag;
    }

    @Override
    public void reset() {
    }

    /**
     * Finds the first hyperlink on the tapped page whose rectangle, in the units getHyperlinkRect
     * produces, contains the position. A node target takes precedence over a URI. The search stops
     * at the first hit, even when no fragment can be made for it.
     */
    @Override
    public void onTap(PointF position, int pageIndex) {
        ContentFile contentFile = node.requireFile();
        // Loop through the hyperlinks and check if the touched x, y position is within any of the links
        for (ContentFile.Hyperlink hyperlink : contentFile.getHyperlinks()) {
            // Skip if the page number doesn't match
            if (hyperlink.getPageNumber() != pageIndex) {
                continue;
            }

            // Parse the rect string to create a RectF object
            RectF rect = getHyperlinkRect(hyperlink.getRect(), pages[pageIndex]);

            if (rect.contains(position.x, position.y)) {
                // Open the target node or URL of the hyperlink
                if (hyperlink.getTargetUID() != null) {
                    int nodeUID = hyperlink.getTargetUID();
                    Fragment fragment = setManager.createFragment(nodeUID, tabTag);
                    if (fragment != null) {
                        if (hyperlink.getTargetUIDPage() != null) {
                            // Stores the target page under the "page" argument, which a
                            // PdfViewFragment reads as 1-based in onViewCreated.
                            fragment.requireArguments().putInt("page", hyperlink.getTargetUIDPage());
                        }
                        // Add the fragment to the current tab view
                        DataManager.requireTabActivity().pushToBackStack(fragment, tabTag);
                    }
                    break;
                } else if (hyperlink.getTargetURI() != null) {
                    Util.openUrl(hyperlink.getTargetURI());
                    break;
                } else {
                    Util.logError("Invalid link: " + hyperlink);
                    break;
                }
            }
        }
    }
}
