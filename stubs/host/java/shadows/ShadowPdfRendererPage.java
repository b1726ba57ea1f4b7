// Host stand-in: a Robolectric shadow of android.graphics.pdf.PdfRenderer.Page (Robolectric has no
// PdfRenderer). It draws the page with pdfbox-android's renderer, in points like the real Page:
// its size is the crop box turned by the page's rotation, and a null transform fits the page to
// the clip or bitmap. Like the real one it paints no background of its own.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer pdfRenderer, int index) {
        this.renderer = Shadow.extract(pdfRenderer);
        this.index = index;
        PDPage page = renderer.document.getPage(index);
        PDRectangle cropBox = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? cropBox.getHeight() : cropBox.getWidth());
        height = (int) (turned ? cropBox.getWidth() : cropBox.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        if (transform != null && !transform.isAffine()) {
            throw new IllegalArgumentException("transform not affine");
        }
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (clip.left < 0 || clip.top < 0 || clip.right > destination.getWidth() || clip.bottom > destination.getHeight()) {
            throw new IllegalArgumentException("destBounds not in destination");
        }
        if (transform == null) {
            transform = new Matrix();
            transform.postScale((float) clip.width() / width, (float) clip.height() / height);
            transform.postTranslate(clip.left, clip.top);
        }
        Canvas canvas = new Canvas(destination);
        canvas.clipRect(clip);
        canvas.concat(transform);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // pdfbox fills the page with this paint before drawing; transparent leaves the bitmap's
        // own pixels below, as the device's renderer does.
        paint.setColor(Color.TRANSPARENT);
        try {
            renderer.pageRenderer.renderPageToGraphics(index, paint, canvas);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to render page " + index, e);
        }
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        renderer.pageOpen = false;
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }
}
