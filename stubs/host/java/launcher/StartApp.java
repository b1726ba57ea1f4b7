/*
 * The start command's launcher (not part of the app): starts the server stand-in from stubs/ on
 * 127.0.0.1, points the app's saved server setting (files/app.data, as Settings' server switch
 * keeps it) at it, then starts the app under Robolectric the way the launcher does: the manifest's
 * Application and the activity that answers the LAUNCHER intent. It waits the way a user would,
 * accepts the terms of service once their button is enabled, and saves a screenshot of the screen,
 * with any dialog on top, to target/screenshots/start.png.
 * Run: mvn -B -q test-compile && mvn -B -q surefire:test -Dtest=StartApp
 */
package launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pppserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Starts the app as the launcher does, pointed at the given server; returns its activity. */
    public static Activity launch(StubServer server) throws Exception {
        // The device's AndroidKeyStore, which the host lacks, for the app's encrypted preferences.
        keystore.AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.port() + "/";
        File state = new File(app.getFilesDir(), "app.data");
        if (!state.exists()) {
            Files.write(state.toPath(), ("{\"useServer\": \"" + base + "\", \"usePortal\": \"" + base + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Lets the main looper and the app's background work run for about the given time. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/data"));
        try {
            Activity activity = launch(server);
            settle(3000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && "Terms of Service".contentEquals(String.valueOf(
                            org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle()))) {
                // The accept button is held for 3 s, as a user sees it.
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle(3000);
            }
            File out = new File("target/screenshots/start.png").getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + out);
        } finally {
            server.stop();
        }
    }

    /** The activity's window with the dialogs showing on top of it, if any, drawn as on screen. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View top = dialog.getWindow().getDecorView();
            if (top.getWidth() == 0) {
                top.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            }
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
