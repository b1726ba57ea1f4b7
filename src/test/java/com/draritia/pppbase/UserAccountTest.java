/*
 * Checks the account panel and UserAccount against a new StubServer in each test. It covers wrong
 * and right passwords, the name and per-set access status after linking, unlinking, a refused
 * token, the requests web page opened with the auth cookie, and acknowledging receipt of set 102.
 * Requests run asynchronously, so tests wait through waitFor on a flag set by a callback or on a
 * view's text. Dialogs are driven by resetting Robolectric's record of dialogs, then filling the
 * newest one's EditTexts, which are found by walking its view tree.
 */
package com.draritia.pppbase;

import static com.draritia.pppbase.TestApp.settle;
import static com.draritia.pppbase.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import pppserver.StubServer;

/**
 * The account panel against the server stand-in: linking, name and access status, unlinking
 * (job 13), and the acknowledgment of receipt of a set that needs it (job 14).
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {
    private StubServer server;
    private TabsFragmentActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        activity = TestApp.start(server);
        ShadowAlertDialog.reset();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The panel is the child fragment that the Settings fragment keeps in
     * account_fragment_container.
     */
    private UserAccountDialogFragment panel() {
        ProtocolListFragment settings = DataManager.getSettingsFragment();
        return (UserAccountDialogFragment) settings.getChildFragmentManager().findFragmentById(R.id.account_fragment_container);
    }

    /**
     * Depth-first walk in child order, so the first field found is the username and the second is
     * the password.
     */
    private static List<EditText> fields(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(fields(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** Fills the newest credentials dialog and presses its positive button; OK waits for both fields. */
    private static void submit(String username, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> edits = fields(dialog.getWindow().getDecorView());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        edits.get(0).setText(username);
        edits.get(1).setText("");
        // OK stays disabled while the password is empty and turns on once both fields hold text.
        assertFalse(ok.isEnabled());
        edits.get(1).setText(password);
        assertTrue(ok.isEnabled());
        // Reset before the click, so afterwards getLatestAlertDialog returns only dialogs opened
        // in response to it.
        ShadowAlertDialog.reset();
        ok.performClick();
    }

    // Job 13: a wrong password is refused and asked again; linking shows the user's name and
    // access; unlinking asks first and clears the token.
    @Test
    public void linkShowsNameAndStatusThenUnlinkClearsToken() {
        UserAccountDialogFragment panel = panel();
        View view = panel.getView();
        view.findViewById(R.id.btnAccount).performClick();
        submit("medic1", "wrong");
        // A refused password brings up a new credentials dialog, recognised by its two fields.
        waitFor("the prompt again", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).size() == 2);
        assertFalse(UserAccount.isUserLoggedIn());

        submit("medic1", "alder-pass");
        TextView name = panel.getView().findViewById(R.id.account_name);
        // Linking finishes asynchronously, so the test waits until the panel shows the account's
        // name.
        waitFor("the account's name", () -> "Avery Medic".equals(name.getText().toString()));
        assertNotNull(UserAccount.authTokenFromKeychain());
        // Access is set by set: this account is Verified for 101, Pending for 102 and a Guest for
        // 201.
        assertEquals(UserAccount.AccessStatus.Verified, UserAccount.accessStatus(101));
        assertEquals(UserAccount.AccessStatus.Pending, UserAccount.accessStatus(102));
        assertEquals(UserAccount.AccessStatus.Guest, UserAccount.accessStatus(201));
        assertTrue(UserAccount.isUserVerified(101));
        assertEquals(activity.getString(R.string.unlink_user_account), ((Button) view.findViewById(R.id.btnAccount)).getText().toString());

        ShadowAlertDialog.reset();
        // Pressing the button while linked asks first, so the user is still logged in until the
        // positive button is pressed.
        view.findViewById(R.id.btnAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserAccount.isUserLoggedIn());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserAccount.isUserLoggedIn());
        assertNull(UserAccount.sharedAccount()._username);
        assertEquals(UserAccount.AccessStatus.Guest, UserAccount.accessStatus(101));
    }

    // The requests page of the active set opens in a WebView with the account's cookie.
    @Test
    public void requestsPageOpensWithTheAuthCookie() throws Exception {
        // The requests page belongs to the active set, so set 101 is downloaded and activated
        // before signing in.
        TestApp.activate(activity, 101);
        Boolean[] signedIn = new Boolean[1];
        UserAccount.signIn("medic1", "alder-pass", false, ok -> {
            signedIn[0] = ok;
            return Unit.INSTANCE;
        });
        waitFor("sign-in", () -> signedIn[0] != null);
        panel().getView().findViewById(R.id.user_requests_button).performClick();
        settle();
        UserAccountDialogFragment.AccountWebViewFragment page = (UserAccountDialogFragment.AccountWebViewFragment)
                activity.getSupportFragmentManager().findFragmentByTag("userAccountViewWebView");
        // The expected address is the portal base followed by requests for set 101, with the
        // webview and platform flags.
        String address = DataManager.shared().usePortal + "requests?setMeta=101&webview=true&platform=android";
        assertEquals(address, shadowOf(page.webView).getLastLoadedUrl());
        // The cookie stored for that address must hold the token saved at sign-in.
        assertTrue(CookieManager.getInstance().getCookie(address).contains(UserAccount.authTokenFromKeychain()));
        // Requests the page with the same cookie and expects status 200 from the server.
        HttpURLConnection get = (HttpURLConnection) new URL(address).openConnection();
        get.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(address));
        assertEquals(200, get.getResponseCode());

        // Turning the device brings the page back; a change the old page reports after that
        // crashes nothing, though the account panel it came from has left.
        UserAccountDialogFragment.JsBridge oldBridge = (UserAccountDialogFragment.JsBridge) shadowOf(page.webView).getJavascriptInterface("Android");
        activity.recreate();
        settle();
        // The old activity is gone after recreate, so the page fragment is looked up through the
        // activity that DataManager now holds.
        page = (UserAccountDialogFragment.AccountWebViewFragment) DataManager.requireTabActivity().getSupportFragmentManager().findFragmentByTag("userAccountViewWebView");
        assertEquals(address, shadowOf(page.webView).getLastLoadedUrl());
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records exceptions thrown on other threads, which would otherwise not fail this test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        oldBridge.PostMessage("changeOccurred", "");
        Boolean[] next = new Boolean[1];
        UserAccount.getMyInfoFromServer((ok, message) -> next[0] = ok); // requests run one at a time
        waitFor("my info", () -> next[0] != null);
        // The previous handler is put back before asserting, so a failure here does not leave the
        // test's handler installed.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertNull(crash[0]);
    }

    // A token the server refuses is cleared.
    @Test
    public void refusedTokenIsCleared() {
        // A token the server will not accept is saved as if an earlier sign-in had left it.
        UserAccount.saveAuthTokenToKeychain("not-a-token");
        Boolean[] result = new Boolean[1];
        UserAccount.getMyInfoFromServer((ok, message) -> result[0] = ok);
        waitFor("my info", () -> result[0] != null);
        // The refusal reports false and logs the user out.
        assertFalse(result[0]);
        assertFalse(UserAccount.isUserLoggedIn());
    }

    /** Downloads set 102 (it needs an acknowledgment) from the stand-in and makes it active. */
    private SetManager activateSetNeedingAck() {
        SetManager set = TestApp.activate(activity, 102);
        ShadowAlertDialog.reset();
        return set;
    }

    // Job 14: the panel offers the acknowledgment; a wrong password fails with its message, the
    // right one acknowledges on the stand-in; refusing restores the set's name.
    @Test
    public void acknowledgeReceiptOnTheServer() {
        SetManager set = activateSetNeedingAck();
        // Set 102 requires an acknowledgment before any is given.
        assertTrue(UserAccount.requiresAck(set));
        Boolean[] signedIn = new Boolean[1];
        UserAccount.signIn("qa1", "birch-pass", false, ok -> {
            signedIn[0] = ok;
            return Unit.INSTANCE;
        });
        waitFor("sign-in", () -> signedIn[0] != null);
        assertTrue(signedIn[0]);

        UserAccountDialogFragment panel = panel();
        panel.refreshAccountViews();
        TextView setButton = panel.getView().findViewById(R.id.btnSet);
        // While the acknowledgment is pending, the set button reads tap_to_accept.
        assertEquals(activity.getString(R.string.tap_to_accept), setButton.getText().toString());

        Boolean[] failed = new Boolean[1];
        // The callback receives the outcome. A wrong password makes it false and leaves the
        // acknowledgment pending.
        UserAccount.promptForAcknowledgment(set, ok -> {
            failed[0] = ok;
            return Unit.INSTANCE;
        });
        submit("qa1", "wrong");
        waitFor("the failure", () -> failed[0] != null);
        assertFalse(failed[0]);
        assertTrue(UserAccount.requiresAck(set));

        // Tapping the set info button opens the credentials prompt again.
        panel.getView().findViewById(R.id.setInfoButton).performClick();
        submit("qa1", "birch-pass");
        waitFor("the acknowledgment", () -> !UserAccount.requiresAck(set));
        // The short sleep and idle let the panel's update after the acknowledgment run before its
        // text is read.
        try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(set.getReceiptAcknowledgedDate());
        // The button now shows selected_setFormat filled with the set's name, version and
        // revision.
        assertEquals(activity.getString(R.string.selected_setFormat, set.getSetInfo().getName(), set.getSetInfo().getVersion(),
                set.getSetInfo().getRevision()), setButton.getText().toString());

        // Refusing another prompt puts the name back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        // The name is cleared first, so the final check shows that refusing puts the display name
        // back.
        set.setName(null);
        UserAccount.promptForAcknowledgment(set, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(set.getDisplayName(), set.getName());
    }
}
