/*
 * Exercises the Settings tab under Robolectric against a StubServer built over the stubs/data
 * folder, with a new server and tab activity for every test. Each test drives the fragment through
 * list taps, a context-menu delete, the Update button and the help and email menus. It then checks
 * the effects in DataManager, in the files under the app's files folder, and in the dialogs,
 * toasts and intents Robolectric records. Every action is followed by settle, which runs the main
 * looper's queued work, so posted UI updates land before the assertions. Downloads and update
 * checks finish asynchronously, so refresh and waitFor poll until a callback or condition reports
 * back.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.TestApp.settle;
import static com.draritia.pppbase.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import pppserver.StubServer;

/** The Settings tab: choosing, deleting and updating sets, and its help and email menus. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolListFragmentTest {
    /**
     * A new server is started before each test and stopped after it, so revisions published in one
     * test are not seen by the next.
     */
    private StubServer server;
    private TabsFragmentActivity activity;
    private DataManager dm;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        activity = TestApp.start(server);
        dm = DataManager.shared();
        // Passing null fetches only the index and downloads no set, so the set list has data
        // before the tab is shown.
        refresh(null);
        activity.tabHost.setCurrentTabByTag("Settings");
        settle();
        // Start-up messages (terms, app messages, the download prompt) are answered first, so the
        // queue is free for the messages under test.
        for (int i = 0; i < 10; i++) {
            // The loop is bounded at ten rounds, so a dialog that keeps coming back cannot hang
            // setup. It ends as soon as no dialog is showing.
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown == null || !shown.isShowing()) break;
            // The terms' accept button is held for 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            // Dialogs that have a positive button are accepted; those without one are simply
            // dismissed.
            if (shown.getButton(DialogInterface.BUTTON_POSITIVE) != null) shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else shown.dismiss();
            settle();
        }
        // Forgets every dialog shown so far, so getLatestAlertDialog in a test only sees dialogs
        // that the test itself opened.
        ShadowAlertDialog.reset();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Refreshes the index and, given a set id, downloads that set. */
    private void refresh(Integer setId) {
        // TestApp.refresh blocks until the download callback fires and fails after 30 s without
        // one. A false result fails the test with the id in the message, e.g. "refresh of 101
        // failed", or "refresh of null failed" for the index alone.
        assertTrue("refresh of " + setId + " failed", TestApp.refresh(activity, setId));
    }

    /**
     * Rebuilds the list from DataManager's current state and idles the looper, so the adapter
     * reflects downloads made after the fragment was created.
     */
    private ProtocolListFragment settings() {
        ProtocolListFragment settings = DataManager.getSettingsFragment();
        settings.refreshSetList();
        settle();
        return settings;
    }

    /**
     * Fails when no dialog was recorded since the last reset; otherwise returns the message of the
     * newest one.
     */
    private static CharSequence latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return shadowOf(dialog).getMessage();
    }

    /**
     * Opens a popup by tapping its button, then picks the item by its exact label rather than its
     * position. Tests therefore keep working when debug-only items are added. A label not in the
     * list fails with "<label> is not in the menu".
     */
    private static void clickMenu(ProtocolListFragment settings, int buttonId, String label) {
        settings.getView().findViewById(buttonId).performClick();
        settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(menu).getItems()).indexOf(label);
        assertTrue(label + " is not in the menu", index >= 0);
        shadowOf(menu).clickOnItem(index);
        settle();
    }

    // Job 3: a tap makes a downloaded set active; Delete removes its files and keeps favorites.
    @Test
    public void choosingASetMakesItActiveAndDeletingKeepsItsFavorites() {
        // Downloads two sets, so the list has two rows whose order can be checked.
        refresh(101);
        refresh(201);
        ProtocolListFragment settings = settings();
        IndexListAdapter adapter = (IndexListAdapter) settings.getListAdapter();
        // Grouped by region in the regions' order: North Valley's set, then South Coast's.
        assertEquals(2, adapter.getCount());
        assertEquals(101, adapter.getItem(0).getId());
        assertEquals(201, adapter.getItem(1).getId());

        SetMetaManager chosen = dm.getSetMetaManager(101);
        ListView list = settings.getListView();
        // positionOf looks up the row for this meta manager rather than assuming row 0, since rows
        // are ordered by region.
        shadowOf(list).performItemClick(adapter.positionOf(chosen));
        settle();
        // The tap makes this set's SetManager the active one, and a non-null root node shows its
        // node tree is available.
        assertSame(chosen.getManager(), DataManager.getActiveSet());
        assertNotNull(chosen.getManager().getRootNode());

        // The root node is used as the favorite because it is a node known to exist in this set.
        int favorite = chosen.getManager().getRootNode().getId();
        chosen.getUserSuppliedData().getFavorites().add(favorite);
        chosen.saveUserSuppliedData();
        File setFiles = chosen.getManager().getSetDirectory();
        assertTrue(setFiles.exists());

        // Captured by the anonymous RoboMenuItem, whose getMenuInfo supplies the row the way a
        // long-press context menu would. Without it, onContextItemSelected could not tell which
        // set to delete.
        final int position = adapter.positionOf(chosen);
        RoboMenuItem delete = new RoboMenuItem(R.id.delete) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, position, position);
            }
        };
        // A true result means the fragment handled the delete item.
        assertTrue(settings.onContextItemSelected(delete));
        settle();
        assertFalse(setFiles.exists());
        // Clearing and reloading forces the favorites to be read back from storage rather than
        // from memory. This proves they outlived the deletion of the set's folder.
        chosen.clearUserSuppliedData();
        chosen.loadUserSuppliedData();
        assertTrue(chosen.getUserSuppliedData().getFavorites().contains(favorite));
    }

    // Job 4: Update offers each changed set; Yes downloads it; with none changed it says so.
    @Test
    public void updateOffersAChangedSetAndSaysWhenNoneChanged() {
        refresh(101);
        // Set 101 starts on document set 1001. publish(101, 1002) then makes the server offer 1002
        // for the same set, so the next update check should see a change.
        assertEquals(1001, dm.getSetMetaManager(101).getManager().getDocumentSet().getId());
        server.publish(101, 1002);
        ProtocolListFragment settings = settings();

        // The update check runs asynchronously, so waitFor polls until a dialog whose message
        // names set 101's display name appears.
        settings.getView().findViewById(R.id.update_button).performClick();
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                        .contains(dm.getSetMetaManager(101).getDisplayName()));
        // Nothing new was published for set 201, so it must not be flagged as changed.
        assertFalse(dm.getSetMetaManager(201).getChanged());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on both the new id and isDownloaded, so the file checks below only run once the
        // download has finished.
        waitFor("the new revision", () -> dm.getSetMetaManager(101).getManager().getDocumentSet().getId() == 1002
                && dm.getSetMetaManager(101).getManager().isDownloaded());
        assertFalse(dm.getSetMetaManager(101).getChanged());
        // The new revision's files replace the old one's.
        assertTrue(new File(activity.getFilesDir(), "sets/1002/sepsis.pdf").isFile());
        assertFalse(new File(activity.getFilesDir(), "sets/1001/toc.xml").exists());

        // Reset so that the wait below cannot match the earlier update prompt.
        ShadowAlertDialog.reset();
        settings.getView().findViewById(R.id.update_button).performClick();
        // With nothing changed, the check answers with this message instead of an offer.
        String none = activity.getString(R.string.msg_no_updates_omega);
        waitFor("the no-updates message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && none.contentEquals(latestMessage()));
    }

    // Job 16: each menu item starts its intent or shows its toast.
    @Test
    public void helpAndEmailItemsStartTheirIntentOrToast() {
        ProtocolListFragment settings = settings();
        clickMenu(settings, R.id.settings_help_button, "Deleting Protocols");
        assertEquals("To delete a protocol press down on it for the context menu.", ShadowToast.getTextOfLatestToast());

        clickMenu(settings, R.id.settings_email_button, "Ask a Question");
        // The email item starts a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("A question regarding " + Util.getAppName(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // Job 16: in debug mode the help menu switches the server (saved at once) and the debug mode.
    @Test
    public void debugMenuSwitchesServerAndDebugMode() throws Exception {
        // Debug mode is set before the fragment is fetched, because the DEBUG items are offered
        // only in that mode, as the final check after switching to beta shows.
        Util.setDebugMode(Util.debugModeDebug());
        ProtocolListFragment settings = settings();
        clickMenu(settings, R.id.settings_help_button, "DEBUG: Use Dev Server");
        assertEquals("https://api.dev.vendor.example/", dm.useServer);
        // Reads app.data straight from disk to prove the server choice was written at once, not
        // only kept in memory.
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "app.data").toPath())).contains("api.dev.vendor.example"));

        clickMenu(settings, R.id.settings_help_button, "BETA: Set DebugMode to Beta");
        assertEquals(Util.debugModeBeta(), Util.getDebugMode());
        settings.getView().findViewById(R.id.settings_help_button).performClick();
        settle();
        // After switching to beta, the help menu no longer offers the dev-server item.
        assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("DEBUG: Use Dev Server"));
    }

    // The outdated-protocol report is refused while no set is active.
    @Test
    public void reportOutdatedNeedsAnActiveSet() {
        // No set is activated in this test; only the index fetched in start is present.
        ProtocolListFragment settings = settings();
        ShadowAlertDialog.reset();
        clickMenu(settings, R.id.settings_email_button, "Report Outdated Protocol");
        // String.valueOf turns a null message into the text "null", so a missing message fails the
        // comparison instead of throwing.
        assertEquals(activity.getString(R.string.msg_cannot_report_outdated), String.valueOf(latestMessage()));
    }

    // The add screen lists only the sets not downloaded yet.
    @Test
    public void addScreenListsOnlySetsNotDownloaded() {
        // Only set 102 is downloaded, so the add screen should list just 101 and 201, and
        // positionOf returns -1 for 102.
        refresh(102);
        // setup drives the activity through create, start and resume, so its list adapter is built
        // before it is read.
        AddProtocolActivity add = Robolectric.buildActivity(AddProtocolActivity.class).setup().get();
        IndexListAdapter adapter = (IndexListAdapter) add.getListAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(-1, adapter.positionOf(dm.getSetMetaManager(102)));
        assertEquals(101, adapter.getItem(0).getId());
        assertEquals(201, adapter.getItem(1).getId());
    }
}
