/*
 * Drives the tab activity under Robolectric, with sets downloaded from a new StubServer in each
 * test, and checks what the Protocols and Favorites tabs show. The helpers find the single visible
 * fragment, open rows by their long name, pick context-menu items by title and submit search
 * queries. Each helper then calls settle, so queued fragment transactions have run before anything
 * is asserted. Tests assert on the fragment shown, on toasts and dialogs, on user data reloaded
 * from storage and on activities started for a result.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.TestApp.names;
import static com.draritia.pppbase.TestApp.settle;
import static com.draritia.pppbase.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pppserver.StubServer;

/**
 * The Protocols and Favorites tabs with a set from the server stand-in: per-tab back stacks
 * (jobs 1 and 5), search (6), favorites (7), notes (8) and restricted content (9).
 */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest {
    private StubServer server;
    private TabsFragmentActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        activity = TestApp.start(server);
        // Forgets dialogs shown during start-up, so each test only sees its own.
        ShadowAlertDialog.reset();
    }

    @After
    public void stop() {
        server.stop();
    }


    /** Downloads a set from the server stand-in and makes it the active one, as Settings does. */
    private SetManager activate(int setId) {
        // TestApp.activate fetches the index, downloads the set and makes it active. Switching to
        // Protocols then shows the set's root list.
        SetManager set = TestApp.activate(activity, setId);
        activity.tabHost.setCurrentTabByTag("Protocols");
        settle();
        // Clears any dialog that activation raised, so later null checks and getLatestAlertDialog
        // only concern the test's own actions.
        ShadowAlertDialog.reset();
        return set;
    }

    /** The one fragment the tabs show now. */
    private Fragment shown() {
        // Walks every fragment of the support manager and keeps the one that is added and not
        // hidden. A second match fails with "two fragments shown"; no match returns null.
        Fragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertNull("two fragments shown", found);
                found = f;
            }
        }
        return found;
    }

    private ChapterFragment open(ChapterFragment list, String name) {
        shadowOf(list.getListView()).performItemClick(names(list).indexOf(name));
        settle();
        // A group opens a new ChapterFragment and is returned. A document opens another kind of
        // fragment, so null is returned and callers use shown() instead.
        return shown() instanceof ChapterFragment ? (ChapterFragment) shown() : null;
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void longPress(ChapterFragment list, String name, String item) {
        ListView lv = list.getListView();
        // Gives the list a size and lays it out so that getChildAt returns row views. An unlaid
        // list has no child views, so no context menu could be shown for a row.
        lv.measure(1000, 2000);
        lv.layout(0, 0, 1000, 2000);
        int position = names(list).indexOf(name);
        assertTrue(lv.showContextMenuForChild(lv.getChildAt(position)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu entries are matched by title. If no title matches, the loop falls through to
            // fail.
            if (item.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        fail(item + " is not in the menu");
    }

    private void search(String words) {
        ChapterFragment list = (ChapterFragment) shown();
        // Passing true submits the query, as pressing search does.
        list.searchView.setQuery(words, true);
        settle();
    }

    // Jobs 1 and 5: a group opens on its tab's stack; switching keeps it; touching the tab pops it.
    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachTabKeepsItsOwnBackStack() {
        assertEquals(4, activity.tabHost.getTabWidget().getTabCount());
        activate(101);
        ChapterFragment root = (ChapterFragment) shown();
        assertEquals(Arrays.asList("Cardiac and Airway", "Medical"), names(root));
        // Only "Cardiac and Airway" names an icon in toc.xml.
        for (int i = 0; i < 2; i++) {
            TextView name = root.getListAdapter().getView(i, null, root.getListView()).findViewById(R.id.node_list_name);
            // Index 0 of the relative compound drawables is the start-side icon, and only row 0
            // should have one.
            assertEquals(i == 0, name.getCompoundDrawablesRelative()[0] != null);
            // The icon file is 16 px: it shows at its own pixel size, not scaled to 160 dpi.
            if (i == 0) assertEquals(16, name.getCompoundDrawablesRelative()[0].getIntrinsicWidth());
        }

        ChapterFragment group = open(root, "Cardiac and Airway");
        assertNotSame(root, group);
        assertEquals(Arrays.asList("Cardiac Arrest", "Airway Management"), names(group));

        open(group, "Cardiac Arrest");
        Fragment pdf = shown();
        activity.tabHost.setCurrentTabByTag("Favorites");
        settle();
        assertTrue(shown() instanceof FavoritesFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.tabHost.setCurrentTabByTag("Protocols");
        settle();
        // assertSame proves the very fragment instance came back when the tab returned, not a
        // rebuilt one.
        assertSame(pdf, shown());
        // Back pops one level of the Protocols stack, from the document to the group list.
        activity.onBackPressed();
        settle();
        assertSame(group, shown());

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN on the first tab's view reaches the tab's touch handling, which pops that
        // tab's stack to its root.
        activity.tabHost.getTabWidget().getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
        assertSame(root, shown());

        // The inner open returns the Medical list, and the outer one opens Stroke from it.
        open(open(root, "Medical"), "Stroke");
        assertTrue(shown() instanceof PdfViewFragment);
        // Leaving lets go of the auto-rotate setting's observer.
        TestApp.leave();
        // getContentObservers lists the observers still registered for the rotation setting; it
        // must be empty once the activity was destroyed.
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
    }

    // Job 6: every word must match; favorites come first, then groups; nonsense finds nothing.
    @Test
    public void searchListsFavoritesFirstAndSaysWhenNothingMatches() {
        SetManager set = activate(101);
        // Node 11, Cardiac Arrest, is made a favorite directly in memory, so it should lead the
        // results.
        set.getSetMetaManager().getUserSuppliedData().getFavorites().add(11);
        // Both names contain both words, so both match. The favorite leaf comes before the group.
        search("ca ar");
        ChapterFragment results = (ChapterFragment) shown();
        assertEquals(Arrays.asList("Cardiac Arrest", "Cardiac and Airway"), names(results));

        search("zzqx");
        // A search that matches nothing keeps the previous results shown and only shows a toast.
        assertSame(results, shown());
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        // A query that cannot be parsed also keeps the results and reports the parse error in a
        // toast instead of failing.
        search("arrest (");
        assertSame(results, shown());
        assertEquals("Invalid search: Unclosed group", ShadowToast.getTextOfLatestToast());
    }

    // Job 7: a favorite added in Protocols is listed in Favorites, and survives a restart.
    @Test
    public void favoriteAddedInProtocolsIsListedInFavorites() {
        SetManager set = activate(101);
        ChapterFragment group = open((ChapterFragment) shown(), "Cardiac and Airway");
        // Airway Management is added first. The stored order [12, 11] below shows favorites keep
        // the order they were added in, and Favorites lists them that way.
        longPress(group, "Airway Management", activity.getString(R.string.add_favs));
        longPress(group, "Cardiac Arrest", activity.getString(R.string.add_favs));

        activity.tabHost.setCurrentTabByTag("Favorites");
        settle();
        List<String> favorites = Arrays.asList("Airway Management", "Cardiac Arrest");
        assertEquals(favorites, names((ChapterFragment) shown()));

        SetMetaManager meta = set.getSetMetaManager();
        // Clearing and reloading reads favorites back from storage, as a restart would.
        meta.clearUserSuppliedData();
        meta.loadUserSuppliedData();
        assertEquals(Arrays.asList(12, 11), meta.getUserSuppliedData().getFavorites());
    }

    // Job 8: a note written in NotesActivity is saved on back with Yes, kept and shown again.
    @Test
    public void noteIsSavedAndShownAgain() {
        SetManager set = activate(101);
        ChapterFragment group = open((ChapterFragment) shown(), "Cardiac and Airway");
        longPress(group, "Cardiac Arrest", activity.getString(R.string.notes));

        // The notes item starts NotesActivity for a result. Robolectric does not launch it, so its
        // intent is used to build the activity here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        Activity notes = Robolectric.buildActivity(NotesActivity.class, request.intent).setup().get();
        ((EditText) notes.findViewById(R.id.notes_activity_text)).setText("Check the pads");
        ((NotesActivity) notes).getOnBackPressedDispatcher().onBackPressed();
        // Back asks whether to save; the positive button saves the note and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(notes.isFinishing());
        // Hands NotesActivity's result code and intent back to the tab activity as the system
        // would, so its result handling runs.
        shadowOf(activity).receiveResult(request.intent, shadowOf(notes).getResultCode(),
                shadowOf(notes).getResultIntent());
        settle();

        SetMetaManager meta = set.getSetMetaManager();
        meta.clearUserSuppliedData();
        meta.loadUserSuppliedData();
        assertEquals("Check the pads", meta.getUserSuppliedData().getNotes().get(11));
        ListView lv = group.getListView();
        // Row 0 of the group is Cardiac Arrest, whose note view should show the saved text.
        TextView note = lv.getAdapter().getView(0, null, lv).findViewById(R.id.node_list_note);
        assertEquals("Check the pads", note.getText().toString());

        // Opened again on its note: an edit stays when the screen is left and resumed, or rotated.
        longPress(group, "Cardiac Arrest", activity.getString(R.string.notes));
        ActivityController<NotesActivity> again = Robolectric.buildActivity(NotesActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        ((EditText) again.get().findViewById(R.id.notes_activity_text)).setText("Check the pads twice");
        // Pause then resume, and then a full recreate, must both leave the unsaved edit in the
        // text field.
        again.pause().resume();
        assertEquals("Check the pads twice", ((EditText) again.get().findViewById(R.id.notes_activity_text)).getText().toString());
        again.recreate();
        assertEquals("Check the pads twice", ((EditText) again.get().findViewById(R.id.notes_activity_text)).getText().toString());
    }

    // Job 9: a restricted document stays out of search and asks for the password until it is right.
    @Test
    public void restrictedDocumentNeedsTheSetsPassword() {
        // Set 201 holds a restricted document that search has to skip.
        activate(201);
        ChapterFragment root = (ChapterFragment) shown();
        search("tactical");
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());

        open(root, "Tactical Care");
        // A restricted document first asks for the password, so the root list stays shown.
        assertSame(root, shown());
        // Each round takes the newest dialog, so the second entry goes into the prompt shown again
        // after the wrong one was refused.
        for (String password : new String[] {"wrong", "cedar"}) {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(prompt).getView()).setText(password);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertEquals(activity.getString(R.string.pw_correct), ShadowToast.getTextOfLatestToast());

        // Once the right password was given, the document opens without asking.
        open(root, "Tactical Care");
        assertTrue(shown() instanceof PdfViewFragment);
    }
}
