/*
 * Tests, under Robolectric against a StubServer serving the stubs/data tree, that adding set 101
 * from the add-protocol list downloads its files and activates document set 1001, and that a
 * maintenance reply to an index refresh shows a message and stores nothing. Each test starts its
 * own server in setUp and stops it in tearDown. The tests drive the UI by clicking dialog buttons
 * and by idling or stepping the main looper, because dialogs and progress updates are posted
 * there.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pppserver.StubServer;

/**
 * Jobs 2 (add a set) and 17 (maintenance) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown, so no server state carries
     * from one test to the next.
     */
    private StubServer server;
    private TabsFragmentActivity tabs;

    @Before
    public void setUp() throws Exception {
        // The same stubs/data tree is read directly later to compare a downloaded file's size with
        // the server's copy.
        server = StubServer.start(0, new File("stubs/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The message of the dialog showing it; messages queued before it are dismissed first. */
    private static String shownMessage(String expected) {
        // At most ten dialogs are dismissed; null means no dialog was showing, or the expected
        // message did not come within ten.
        for (int i = 0; i < 10; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null) return null;
            String message = String.valueOf(shadowOf(dialog).getMessage());
            // A dialog that is already closed is returned as it is, so the caller's assertEquals
            // reports its message instead of the loop going on.
            if (message.equals(expected) || !dialog.isShowing()) return message;
            // The positive button dismisses an earlier message; idling then lets the next queued
            // one show before the next pass.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    /**
     * Resolves a downloaded set file as filesDir/sets/documentSetId/name, e.g. set 1001's toc.xml
     * at sets/1001/toc.xml.
     */
    private static File setFile(int documentSetId, String name) {
        return new File(Util.getAppContext().getFilesDir(), "sets/" + documentSetId + "/" + name);
    }

    @Test
    public void addSetDownloadsItsFilesAndMakesItActive() throws Exception {
        tabs = TestApp.start(server);
        // The index must refresh first so that set 101 appears in the add list.
        assertTrue(TestApp.refresh(tabs, null));
        ActivityController<AddProtocolActivity> controller = Robolectric.buildActivity(AddProtocolActivity.class).setup();
        AddProtocolActivity add = controller.get();
        ListView list = add.getListView();
        IndexListAdapter adapter = (IndexListAdapter) list.getAdapter();
        int position = -1;
        // Null items are skipped; if set 101 appears more than once, the last matching row wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getId() == 101) position = i;
        }
        assertTrue("set 101 offered", position >= 0);
        shadowOf(list).performItemClick(position);

        // terms of service (accept held 3 s), then the size prompt
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // Four seconds of looper time pass the three-second hold before the accept button is
        // clicked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        // The size prompt is clicked only if a dialog other than the terms opened and is still
        // showing.
        if (size != terms && size.isShowing()) size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the progress dialog after each main-thread task, until the set is active (TestApp.waitFor
        // would run all queued tasks at once)
        boolean messageShown = false;
        boolean belowMax = false;
        // Sleeping while the looper is idle gives background work time to post its next task; the
        // 30 s wall-clock limit ends the loop if the set never activates.
        long end = System.currentTimeMillis() + 30000;
        while (DataManager.getActiveSet() == null) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the active set");
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // After each task the latest dialog is checked; only a showing ProgressDialog whose
            // message starts with "Downloading" counts.
            if (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog progress && progress.isShowing()) {
                TextView message = progress.findViewById(android.R.id.message);
                if (message.getText().toString().startsWith("Downloading")) {
                    // The flags are or-ed, so a single observation at any point in the download is
                    // enough.
                    messageShown |= message.isShown();
                    belowMax |= progress.getProgress() < progress.getMax();
                }
            }
        }
        assertTrue("the download's message shows", messageShown);
        assertTrue("the bar is below its maximum before the last file", belowMax);
        // Adding set 101 activates document set 1001, whose files the checks below look for under
        // sets/1001.
        assertEquals(1001, DataManager.getActiveSet().getDocumentSet().getId());
        assertTrue(setFile(1001, "toc.xml").isFile());
        // The PDF must match the server's copy in byte count, not merely exist.
        assertEquals(new File("stubs/data/sets/101/1001/cardiac_arrest.pdf").length(),
                setFile(1001, "cardiac_arrest.pdf").length());
        assertTrue(setFile(1001, "stroke.pdf").isFile());
        assertTrue(setFile(1001, "heart.png").isFile());
        // Node 11 must be reachable in the active set's tree.
        assertNotNull(DataManager.getActiveSet().findNode(11));

        // leaving the screen stops following the rotation setting
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // Counted before destroy, so the check compares against what the activity itself
        // registered.
        int observers = shadowOf(add.getContentResolver()).getContentObservers(rotation).size();
        controller.pause().stop().destroy();
        // Exactly one observer fewer after pause, stop and destroy.
        assertEquals(observers - 1, shadowOf(add.getContentResolver()).getContentObservers(rotation).size());
    }

    /** Starts the app, fails to refresh the index, and checks the message that shows. */
    private void refreshFailsShowing(String message) {
        tabs = TestApp.start(server);
        // refresh returns false when the server refuses; the message is then looked for among the
        // queued dialogs.
        assertFalse(TestApp.refresh(tabs, null));
        assertEquals(message, shownMessage(message));
    }

    @Test
    public void maintenanceReplyGivesItsMessageAndChangesNothing() throws Exception {
        // A 200 reply carrying a maintenance message shows the server's own text.
        server.setMaintenance("Back at noon.", 200);
        refreshFailsShowing("Back at noon.");
        // A refused refresh adds no set meta managers.
        assertTrue(DataManager.shared().getSetMetaManagers().isEmpty());
    }

    @Test
    public void serviceUnavailableGivesTheDefaultMaintenanceMessage() throws Exception {
        // With status 503 the server's text is not used; the default string resource shows
        // instead.
        server.setMaintenance("Back at noon.", 503);
        refreshFailsShowing(Util.getFormattedString(R.string.maintenanceMessage));
    }

    @Test
    public void bareServiceUnavailableGivesTheDefaultMaintenanceMessage() throws Exception {
        // A 503 with no message falls back to the same default.
        server.setMaintenance(null, 503);
        refreshFailsShowing(Util.getFormattedString(R.string.maintenanceMessage));
    }
}
