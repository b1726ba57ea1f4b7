/*
 * Tests the PDF viewer and its formulary card on set 101, which is activated from a StubServer
 * before each test. The tests check that pages render with visible text, that hyperlinks open
 * another document or the browser, that pans and pinches trigger re-rendering, and that the card
 * exchanges calls with Dart over a method channel. Robolectric's native graphics mode draws real
 * pixels, so rendered bitmaps can be inspected. Helpers open a document on the Protocols stack,
 * wait until every page holds a given drawable type, count dark pixels, build one- and two-finger
 * touch events, and map a link's PDF rectangle to view coordinates. The tests treat a
 * BitmapDrawable page as a first render and a LayerDrawable page as a re-render.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.TestApp.settle;
import static com.draritia.pppbase.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.draritia.pppbase.models.ContentFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import pppserver.StubServer;

/** The PDF view (job 10) and its formulary card (job 11), on a set from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewFragmentTest {
    // The method channel the app and the card's Dart code agree on.
    private static final String CHANNEL = "com.draritia.pppbase/formulary";
    private StubServer server;
    private TabsFragmentActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        activity = TestApp.start(server);
        // Activates set 101 so that DataManager.getActiveSet can build document fragments.
        TestApp.activate(activity, 101);
    }

    @After
    public void stop() {
        server.stop();
    }


    /** Opens a document on the Protocols tab's stack, as a tap on its row does. */
    private PdfViewFragment open(int uid) {
        // The tab is selected and settled before the push, so the fragment lands on that tab's
        // stack.
        activity.tabHost.setCurrentTabByTag("Protocols");
        settle();
        Fragment fragment = DataManager.getActiveSet().createFragment(uid, "Protocols");
        activity.pushToBackStack(fragment, "Protocols");
        settle();
        return (PdfViewFragment) fragment;
    }

    private static ZoomableLinearLayout pages(PdfViewFragment fragment) {
        return fragment.getView().findViewById(R.id.pdf_content);
    }

    private static void waitForPages(PdfViewFragment fragment, Class<? extends Drawable> kind) {
        // True only when there is at least one page and every page's drawable is of the given
        // kind; a mix of first renders and re-renders keeps the wait going.
        waitFor("pages drawn", () -> {
            ZoomableLinearLayout pages = pages(fragment);
            for (int i = 0; i < pages.getChildCount(); i++) {
                if (!kind.isInstance(((ImageView) pages.getChildAt(i)).getDrawable())) return false;
            }
            return pages.getChildCount() > 0;
        });
    }

    /** Opaque dark pixels: the page's text. */
    private static int inked(Bitmap bitmap) {
        // Pixels are ARGB ints, with alpha in the top byte and blue in the low byte, so 0xFF202020
        // counts (alpha 255, blue 32) while a white or a transparent pixel does not.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if ((p >>> 24) > 128 && (p & 0xff) < 100) count++;
            }
        }
        return count;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time share one timestamp; metaState is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers at (x, y0) and (x, y1): one pinch event. */
    private static void pinch(View view, int action, float x, float y0, float y1) {
        // Pointer ids 0 and 1 are both fingers at the same x and differ only in y, so a change in
        // their y spread reads as a zoom.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = i == 0 ? y0 : y1;
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Taps the middle of a link: its rect is in PDF points from the page's lower left corner. */
    private static void tapLink(PdfViewFragment fragment, ContentFile.Hyperlink link) {
        // Stripping the braces turns "{{100,200},{50,20}}" into x 100, y 200, width 50 and height
        // 20, so the centre is (125, 210).
        String[] n = link.getRect().replaceAll("[{}]", "").split(",");
        float x = Float.parseFloat(n[0]) + Float.parseFloat(n[2]) / 2;
        float y = Float.parseFloat(n[1]) + Float.parseFloat(n[3]) / 2;
        MinSizeView page = (MinSizeView) pages(fragment).getChildAt(link.getPageNumber());
        // Points scale to view pixels and y flips from bottom-up to top-down: with pointWidth 612
        // on a 1224 px page, x 125 gives 250; with pointHeight 792 on 1584 px, y 210 gives the
        // page top plus 1164.
        float px = x * page.getWidth() / page.pointWidth;
        float py = page.getTop() + (page.pointHeight - y) * page.getHeight() / page.pointHeight;
        // Down and up at the same spot on the page container, then a second of looper time for the
        // tap to be handled.
        touch(pages(fragment), MotionEvent.ACTION_DOWN, px, py);
        touch(pages(fragment), MotionEvent.ACTION_UP, px, py);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Job 10: both pages of a document are drawn, its link opens the target at its page, and a pan
    // there re-renders what shows.
    @Test
    public void documentPagesRenderAndLinkOpensTargetDocument() {
        // Document 11 has two pages and a link whose target is checked below.
        PdfViewFragment arrest = open(11);
        waitForPages(arrest, BitmapDrawable.class);
        ZoomableLinearLayout pages = pages(arrest);
        assertEquals(2, pages.getChildCount());
        for (int i = 0; i < 2; i++) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
            // More than 100 dark pixels on a page shows that text was drawn rather than a blank
            // bitmap.
            assertTrue("page " + i + " shows no text", inked(bitmap) > 100);
        }

        ContentFile.Hyperlink link = arrest.node.requireFile().getHyperlinks().get(0);
        tapLink(arrest, link);
        // The shown fragment is the first one in the tab activity's fragment manager that is added
        // and not hidden.
        Fragment shown = DataManager.requireTabActivity().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isAdded() && !f.isHidden()).findFirst().get();
        assertTrue(shown instanceof PdfViewFragment);
        assertEquals((int) link.getTargetUID(), ((PdfViewFragment) shown).node.getUid());
        // The link's target page arrives as the fragment's page argument.
        assertEquals((int) link.getTargetUIDPage(), shown.requireArguments().getInt("page"));

        // A pan that leaves half a pixel of page 1 showing: page 2 is drawn sharp again.
        ZoomableLinearLayout target = pages((PdfViewFragment) shown);
        // Waits for page 2 of the target to be re-rendered before taking its drawable as the
        // baseline.
        waitFor("page 2 sharp", () -> ((ImageView) target.getChildAt(1)).getDrawable() instanceof LayerDrawable);
        Drawable sharp = ((ImageView) target.getChildAt(1)).getDrawable();
        float[] m = target.getMatrixValues();
        // Screen y of page 1's bottom edge: the matrix's y translation plus the child's bottom
        // scaled by the y scale.
        float firstBottom = m[Matrix.MTRANS_Y] + target.getChildAt(0).getBottom() * m[Matrix.MSCALE_Y];
        touch(target, MotionEvent.ACTION_DOWN, 100, 200);
        touch(target, MotionEvent.ACTION_MOVE, 100, 230);
        // Ending the finger at 200.5 - firstBottom drags by 0.5 - firstBottom in total, aiming to
        // put page 1's bottom at y 0.5; for example, a firstBottom of 900 sends the finger to
        // -699.5.
        touch(target, MotionEvent.ACTION_MOVE, 100, 200.5f - firstBottom);
        touch(target, MotionEvent.ACTION_UP, 100, 200.5f - firstBottom);
        // A new LayerDrawable instance shows that page 2 was drawn again rather than left as it
        // was.
        waitFor("page 2 sharp after the pan", () -> ((ImageView) target.getChildAt(1)).getDrawable() != sharp
                && ((ImageView) target.getChildAt(1)).getDrawable() instanceof LayerDrawable);
    }

    // Job 10: a pan and a pinch re-render what shows; a URL link starts the browser; no cards, no card button.
    @Test
    public void panReRendersAndUrlLinkOpensBrowser() {
        PdfViewFragment stroke = open(21);
        waitForPages(stroke, BitmapDrawable.class);
        // Document 21 has no card, so its card button is gone.
        assertEquals(View.GONE, stroke.getView().findViewById(R.id.imageButtonFormularyCard).getVisibility());

        ZoomableLinearLayout pages = pages(stroke);
        // Two 50 px moves drag the pages up by 100 px before the release.
        touch(pages, MotionEvent.ACTION_DOWN, 100, 300);
        touch(pages, MotionEvent.ACTION_MOVE, 100, 250);
        touch(pages, MotionEvent.ACTION_MOVE, 100, 200);
        touch(pages, MotionEvent.ACTION_UP, 100, 200);
        waitForPages(stroke, LayerDrawable.class);

        ContentFile.Hyperlink link = stroke.node.requireFile().getHyperlinks().get(0);
        tapLink(stroke, link);
        // A tap on a URL link starts an ACTION_VIEW intent with the link's URI as its data.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(link.getTargetURI()), browser.getData());
        // A pinch zooms in.
        touch(pages, MotionEvent.ACTION_DOWN, 100, 200);
        // Pointer index 1 goes down, with the index shifted into the action's index bits; the
        // fingers then spread from 40 px apart to 440 px apart.
        pinch(pages, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 240);
        pinch(pages, MotionEvent.ACTION_MOVE, 100, 140, 340);
        pinch(pages, MotionEvent.ACTION_MOVE, 100, 100, 420);
        pinch(pages, MotionEvent.ACTION_MOVE, 100, 60, 500);
        pinch(pages, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 60, 500);
        touch(pages, MotionEvent.ACTION_UP, 100, 60);
        // The spread must leave the layout zoomed in past a factor of 1.5.
        assertTrue(pages.getScaleFactor() > 1.5f);
        waitForPages(stroke, LayerDrawable.class);
    }

    // Job 11: the card button opens the card on the cached engine and sends showCard with the
    // weight Dart reported; a weight that is not a Double is refused; dismiss follows a false reply;
    // every call from Dart is answered.
    @Test
    public void cardButtonSendsShowCardWithTheWeightDartReported() {
        // Document 11 has a formulary card, so its button is visible.
        PdfViewFragment arrest = open(11);
        View button = arrest.getView().findViewById(R.id.imageButtonFormularyCard);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        Intent card = shadowOf(activity).getNextStartedActivity();
        // The first click starts FlutterActivityNoCancel, which must build and set up without
        // error.
        assertEquals(FlutterActivityNoCancel.class.getName(), card.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(FlutterActivityNoCancel.class, card).setup().get());

        String engineId = card.getStringExtra("cached_engine_id");
        // The engine is looked up by the intent's cached_engine_id extra.
        DartExecutor dart = FlutterEngineCache.getInstance().get(engineId).getDartExecutor();
        List<MethodCall> toDart = new ArrayList<>();
        // Every call the app sends to Dart is recorded and answered with false.
        dart.setDartHandler(CHANNEL, (call, result) -> {
            toDart.add(call);
            result.success(false);
        });
        List<Object> replies = new ArrayList<>();
        // A Double weight is accepted; the Integer 31 is refused with INVALID ARGUMENT, and the
        // stored weight stays 20.5.
        dart.sendFromDart(CHANNEL, new MethodCall("reportWeight", 20.5), recorder(replies));
        dart.sendFromDart(CHANNEL, new MethodCall("reportWeight", 31), recorder(replies));
        assertEquals(20.5, DataManager.shared().getPatientWeight(), 0);

        // The second click, after Dart has reported a weight, sends showCard with that weight, the
        // category and the node's adult card JSON.
        button.performClick();
        settle();
        assertEquals("showCard", toDart.get(0).method);
        Map<?, ?> args = (Map<?, ?>) toDart.get(0).arguments;
        assertEquals(20.5, args.get("weight"));
        assertEquals("Cardiac Arrest", args.get("category"));
        assertEquals(arrest.node.getFormularyCardAdult(), args.get("adultJson"));
        // No adult flag has been reported yet, so adult is null.
        assertNull(args.get("adult"));
        assertEquals("dismiss", toDart.get(1).method);

        // reportAdult sets the flag, and clearDemographics then clears the weight.
        dart.sendFromDart(CHANNEL, new MethodCall("reportAdult", true), recorder(replies));
        assertTrue(DataManager.shared().getPatientIsAdult());
        dart.sendFromDart(CHANNEL, new MethodCall("clearDemographics", null), recorder(replies));
        assertNull(DataManager.shared().getPatientWeight());
        // Each call Dart awaits gets its reply.
        assertEquals(List.of("success", "INVALID ARGUMENT", "success", "success"), replies);
    }

    /**
     * Records each reply as "success", as the error code, or as "notImplemented", in the order in
     * which Dart's calls were answered.
     */
    private static MethodChannel.Result recorder(List<Object> replies) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add("success"); }
            @Override public void error(String code, String message, Object details) { replies.add(code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
    }
}
