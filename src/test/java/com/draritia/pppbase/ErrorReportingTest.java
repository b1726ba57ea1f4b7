/*
 * Tests the app's popup queue, its error and fatal-error dialogs, and the capture of debug files
 * for a support email, on an app started by StartApp against a StubServer. Each test begins after
 * start-up has settled and the start-up dialogs have been cleared from ShadowAlertDialog, so
 * latest() sees only the dialogs that the test itself caused. latest() idles the main looper
 * before reading, because messages are posted there before they show.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import launcher.StartApp;
import pppserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 18: popup messages one at a time, error popups, the fatal error dialog, debug capture. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        activity = StartApp.launch(server);
        // Settling and three seconds of looper time let start-up work finish before the test body,
        // including the index refresh whose response the third test reads.
        StartApp.settle(1000);
        // The start-up dialogs (terms, the download prompt) are left behind.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Reset after idling, so dialogs opened during start-up are never returned as the latest.
        ShadowAlertDialog.reset();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    @Test
    public void messagesShowOneAfterTheOtherAndErrorsOfferEmail() {
        // An error popup for protocol 101 is queued first, and the plain message is queued behind
        // it.
        Util.logErrorForProtocol("The protocol could not be opened.", 101);
        Util.enqueueMessage(R.string.app_message_title, "Second message", null, false, false, false, false);
        // An activity resuming before the first dialog shows does not show the second beside it.
        Util.resumeQueuedMessages(activity);
        AlertDialog first = latest();
        assertTrue(String.valueOf(shadowOf(first).getMessage()).contains("The protocol could not be opened."));
        // Error popups get the msg_s_no_show title and an Email button in the negative slot.
        assertEquals(activity.getString(R.string.msg_s_no_show), String.valueOf(shadowOf(first).getTitle()));
        assertEquals("Email", first.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The second waits until the first is answered.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog second = latest();
        assertEquals("Second message", String.valueOf(shadowOf(second).getMessage()));
    }

    @Test
    public void fatalErrorShowsQuitAndEmail() {
        // Shown as the latest dialog, with the text prefixed by "FATAL ERROR: ".
        Util.reportFatalError("The index could not be read.");
        AlertDialog dialog = latest();
        assertEquals("Fatal Error", String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("FATAL ERROR: "));
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("The index could not be read."));
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Email", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void indexResponseIsCapturedAndCleanedUp() throws Exception {
        // The index response from start-up is saved under cacheDir/logs and holds the setMetas
        // key.
        File cached = new File(activity.getCacheDir(), "logs/latest_index_response.json");
        assertTrue(cached.exists());
        assertTrue(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8).contains("setMetas"));

        // The support email attaches the app's log (with the directory tree), app.data and the response.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), mailApp);
        DebugReporter.sendDebugEmail(activity, true, "Support Request with Logs", "Describe the issue");
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does; its
        // attachment URIs are checked together as one string.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String attached = String.valueOf(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(attached, attached.contains("app_debug_log.txt") && attached.contains("app.data") && attached.contains("latest_index_response.json"));
        // The log written for the report lists the sets/ directory.
        String log = new String(Files.readAllBytes(new File(activity.getCacheDir(), "logs/app_debug_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("sets/ directory:"));

        // Cleanup must remove the captured response.
        DebugReporter.cleanupCachedDebugFiles(activity);
        assertFalse(cached.exists());
    }
}
