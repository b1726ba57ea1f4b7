/*
 * Drives the Contacts tab and ContactDetailActivity after TestApp.start has opened the app on a
 * StubServer. Each test activates a set by its meta id through showContactsOf, reads rows straight
 * from the list adapter with row, and taps them with tapContact. tapContact returns the next
 * activity the tabs activity started, or null. Robolectric's shadows record started intents,
 * dialogs and permission requests instead of acting on them, so calls, browser opens and prompts
 * are checked as intents and dialogs.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pppserver.StubServer;

/**
 * Job 12 (contacts): the Contacts tab and the contact detail screen, on sets from the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private StubServer server;
    private TabsFragmentActivity tabs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        // the server setting is made before the app's first index refresh at start
        tabs = TestApp.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Downloads a set from the stand-in, makes it active and shows the Contacts tab. */
    private ContactsFragment showContactsOf(int setMetaId) throws InterruptedException {
        // activate downloads the set and makes it active. The looper is idled after switching tabs
        // so the fragment exists and its list is filled before it is looked up by tag.
        TestApp.activate(tabs, setMetaId);
        tabs.tabHost.setCurrentTabByTag("Contacts");
        ShadowLooper.idleMainLooper();
        ContactsFragment fragment = (ContactsFragment) tabs.getSupportFragmentManager().findFragmentByTag("Contacts");
        assertNotNull(fragment);
        return fragment;
    }

    /**
     * Builds a fresh view for the position with no view to recycle, so rows can be read without
     * laying the list out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private Intent tapContact(ContactsFragment fragment, int position) {
        ListView list = fragment.getListView();
        // performItemClick takes the row view, its position and an id; the position doubles as the
        // id here.
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the oldest recorded intent off the shadow's queue, so each
        // call consumes one. It returns null when the tap started nothing.
        return shadowOf(tabs).getNextStartedActivity();
    }

    @Test
    public void tabListsContactsInSortOrderWithCapabilityIcons() throws Exception {
        ContactsFragment fragment = showContactsOf(101);
        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Alder General Hospital", ((TextView) first.findViewById(R.id.name_entry)).getText().toString());
        assertEquals("Alder Dispatch", ((TextView) row(list, 1).findViewById(R.id.name_entry)).getText().toString());
        LinearLayout icons = first.findViewById(R.id.capabilities_container);
        // The first contact's two capabilities give two icon views, and since it is not restricted
        // its banner stays GONE.
        assertEquals(2, icons.getChildCount());
        assertEquals(View.GONE, first.findViewById(R.id.restricted_status_container).getVisibility());
        // For the second contact, the parent of the icon container is hidden, so the whole icon
        // area disappears.
        assertEquals(View.GONE, ((View) row(list, 1).findViewById(R.id.capabilities_container).getParent()).getVisibility());

        // With the set cleared (as when it is deleted in Settings) no old contact is left to tap.
        DataManager.setActiveSet(null, true);
        // Idling lets the cleared active set reach the fragment, after which the same list must
        // report zero rows.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getCount());
    }

    @Test
    public void contextMenuDialItemCallsOnceThePermissionIsGranted() throws Exception {
        ContactsFragment fragment = showContactsOf(101);
        ListView list = fragment.getListView();
        // Measuring and laying the list out at 480x800 gives it child views; without that,
        // getChildAt(0) would have no row to open a context menu for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // map, two numbers, email, URL
        assertEquals(5, menu.getListView().getAdapter().getCount());
        // Index 2 is the second of the two numbers. The call intent checked below must therefore
        // dial that number, not the one listed first.
        assertEquals("555-0102 (Main)", String.valueOf(menu.getListView().getAdapter().getItem(2)));
        shadowOf(menu).clickOnItem(2);
        ShadowLooper.idleMainLooper();

        // Choosing the number asks for CALL_PHONE instead of calling at once.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        Intent asked = shadowOf(tabs).getNextStartedActivity(); // the permission request, no call yet
        // Whatever the shadow recorded must not be a call, and nothing further may be queued.
        assertTrue(asked == null || !Intent.ACTION_CALL.equals(asked.getAction()));
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // The permission is granted in the shadow application before the result is delivered, so a
        // permission check made while handling the result passes.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0102", call.getDataString());
    }

    @Test
    public void detailShowsEachGroupOpensTheWebsiteAndAsksBeforeCalling() throws Exception {
        ContactsFragment fragment = showContactsOf(101);
        Intent open = tapContact(fragment, 0);
        // The tap opens ContactDetailActivity, and its intent is reused to build the detail
        // screen.
        assertEquals(ContactDetailActivity.class.getName(), open.getComponent().getClassName());

        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        assertEquals("Alder General Hospital", ((TextView) detail.findViewById(R.id.contactName)).getText().toString());
        RecyclerView recycler = detail.findViewById(R.id.detailRecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        // There are six cards, read below as rows[0] to rows[5]: address, phones, email, website,
        // note and capabilities.
        assertEquals(6, adapter.getItemCount());
        View[] rows = new View[6];
        for (int i = 0; i < 6; i++) {
            // Each row is created and bound through the adapter by hand rather than read from the
            // RecyclerView's children, which would need a layout pass.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows[i] = holder.itemView;
        }
        assertEquals("1 Hospital Way\nAlderton, CA, 95001", ((TextView) rows[0].findViewById(R.id.title_view)).getText().toString());
        LinearLayout phones = rows[1].findViewById(R.id.phones_container);
        assertEquals(3, phones.getChildCount()); // two numbers and the divider between them
        assertEquals("er@alder.example", ((TextView) rows[2].findViewById(R.id.card_title)).getText().toString());
        assertEquals("https://alder-general.example", ((TextView) rows[3].findViewById(R.id.card_title)).getText().toString());
        assertEquals("Helipad on the roof.", ((TextView) rows[4].findViewById(R.id.card_title)).getText().toString());
        assertEquals(2, ((LinearLayout) rows[5].findViewById(R.id.capabilities_container)).getChildCount());

        // Clicking the website card must start an ACTION_VIEW intent on its URL.
        rows[3].performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://alder-general.example", browser.getDataString());

        // Tapping the first number starts nothing at once. A confirmation dialog comes first, and
        // only its positive button starts the call.
        phones.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(detail).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());

        // no network here: the geocoder finds nothing, so the map preview hides itself
        View map = rows[0].findViewById(R.id.icon_view);
        // waitFor polls because the map preview only hides itself once the lookup has come back.
        TestApp.waitFor("the map hidden", () -> map.getVisibility() == View.GONE);
    }

    @Test
    public void restrictedContactShowsTheBannerAndAsksForThePasswordFirst() throws Exception {
        ContactsFragment fragment = showContactsOf(201);
        ListView list = fragment.getListView();
        // drawn in the row the first contact (with capability icons) scrolled out of
        View restricted = list.getAdapter().getView(1, row(list, 0), list);
        // The first row, which has icons, is passed in as the view to recycle. This checks that a
        // reused row gets the banner shown and the icon area hidden again.
        assertEquals(View.VISIBLE, restricted.findViewById(R.id.restricted_status_container).getVisibility());
        assertEquals(View.GONE, ((View) restricted.findViewById(R.id.capabilities_container).getParent()).getVisibility());
        assertEquals(tabs.getString(R.string.entry_restricted),
                ((TextView) restricted.findViewById(R.id.restricted_text)).getText().toString());

        // Tapping the restricted contact starts no activity and shows a password prompt instead.
        assertNull(tapContact(fragment, 1));
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(tabs.getString(R.string.private_prompt_password), String.valueOf(shadowOf(prompt).getMessage()));
    }
}
