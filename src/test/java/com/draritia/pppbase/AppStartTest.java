/*
 * Starts the app as the launcher does, against a StubServer, and checks the tabs, the terms
 * dialog, the debug-build UI-thread checks, token restore from Block Store and two Util helpers.
 * Each test gets a fresh server, but app singletons such as DataManager.shared() carry over
 * between tests. For that reason the methods run in name order, and stopServer resets debugMode
 * and interrupts the monitor thread. enforcerRunning tells whether the UI-thread monitor is alive
 * by looking for its thread name among all live threads.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.StoreBytesData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import launcher.StartApp;
import pppserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app started as the launcher starts it; the start-up steps of a debug build. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed in, and b_ later reads the port actually in use back with
        // server.port().
        server = StubServer.start(0, new File("stubs/data"));
    }

    @After
    public void stopServer() {
        server.stop();
        // The app's statics outlive a test here: later tests start as a release build again.
        DataManager.shared().debugMode = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UIThreadEnforcer-Monitor")) thread.interrupt();
        }
    }

    private static boolean enforcerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UIThreadEnforcer-Monitor")) return true;
        }
        return false;
    }

    @Test
    public void a_launcherOpensTheTabsAndAsksForTheTerms() throws Exception {
        Activity activity = StartApp.launch(server);
        StartApp.settle(2000);
        assertTrue(activity instanceof TabsFragmentActivity);
        TabsFragmentActivity tabs = (TabsFragmentActivity) activity;
        // There must be four tab widgets, and each of the four tags below must resolve to an added
        // fragment.
        assertEquals(4, tabs.tabHost.getTabWidget().getTabCount());
        for (String tag : new String[] {"Protocols", "Favorites", "Contacts", "Settings"}) {
            assertNotNull(tag, tabs.getSupportFragmentManager().findFragmentByTag(tag));
        }
        // With no set downloaded yet, Settings is in front.
        assertEquals("Settings", tabs.tabHost.getCurrentTabTag());
        // A release build starts without the UI thread checks.
        assertFalse(enforcerRunning());

        // The server's terms are not accepted yet: they are asked for, and accepting waits 3 s.
        DataManager dm = DataManager.shared();
        assertEquals("2026-01-01", dm.termsOfServiceVersion);
        AlertDialog terms = findTerms();
        assertNotNull(terms);
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Advancing the main looper's clock by 3 s runs the delayed work that enables the OK
        // button.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before acceptedTOSVersion is read.
        ShadowLooper.idleMainLooper();
        assertEquals("2026-01-01", dm.acceptedTOSVersion);
    }

    /**
     * Returns the first shown AlertDialog that is still showing and titled "Terms of Service", or
     * null. getShownDialogs may include dialogs already dismissed, which is why isShowing is
     * checked.
     */
    private static AlertDialog findTerms() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "Terms of Service".contentEquals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void b_debugBuildReportsViewChangesOffTheUiThread() throws Exception {
        // Saved state from a start in which Settings' debug-mode switch chose Debug.
        String base = "http://127.0.0.1:" + server.port() + "/";
        // app.data is written before launch and points both server and portal at this test's
        // StubServer, so the start reads it as saved state.
        java.nio.file.Files.write(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "app.data").toPath(),
                ("{\"useServer\": \"" + base + "\", \"usePortal\": \"" + base + "\", \"debugMode\": 2}").getBytes("UTF-8"));
        Activity activity = StartApp.launch(server);
        StartApp.settle(200);
        assertTrue(Util.isDebugBuild());
        assertTrue(enforcerRunning());

        AtomicReference<Throwable> reported = new AtomicReference<>();
        // A dialog fragment is no dialog: setting one up off the UI thread is allowed.
        Thread setup = new Thread(() -> {
            // For one second the thread keeps creating dialog fragments and setting their style,
            // so any enforcer check on them would fire and be caught in reported.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) new UserAccountDialogFragment().setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        });
        setup.setUncaughtExceptionHandler((t, e) -> reported.set(e));
        setup.start();
        setup.join();
        assertNull(reported.get());

        TextView view = new TextView(activity);
        // The worker keeps changing the view off the UI thread until the enforcer's exception ends
        // it and its handler records it, or until 5 s pass. With no report, assertNotNull below
        // fails.
        Thread worker = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (reported.get() == null && System.currentTimeMillis() < end) {
                view.setText("from a background thread");
            }
        });
        worker.setUncaughtExceptionHandler((t, e) -> reported.set(e));
        worker.start();
        worker.join();
        assertNotNull(reported.get());
        // The message must carry the enforcer's marker text, which tells its report apart from any
        // other failure of setText.
        assertTrue(reported.get().getMessage().contains("UI THREAD VIOLATION"));
    }

    // Job 13: a token kept only in Block Store (as after a reinstall) is put back at start, and
    // the account is read from the server with it.
    @Test
    public void c_tokenOnlyInBlockStoreIsRestoredAtStart() throws Exception {
        String token = TestApp.signIn(server, "medic1", "alder-pass");
        // The token is placed only in Block Store before launch, so the start has to take it from
        // there.
        Blockstore.getClient(RuntimeEnvironment.getApplication())
                .storeBytes(new StoreBytesData.Builder().setBytes(token.getBytes(StandardCharsets.UTF_8)).build());
        StartApp.launch(server);
        // waitFor polls until the account's username is set, which shows the account was read at
        // start.
        TestApp.waitFor("the account", () -> UserAccount.sharedAccount()._username != null);
        assertEquals(token, UserAccount.authTokenFromKeychain());
    }

    @Test
    public void d_argumentsAndPasswordHashes() {
        // Curly quotes group words like straight ones and are dropped, and the two spaces inside
        // the group become one. On the next line, an unclosed quote runs to the end of the input.
        assertEquals(java.util.Arrays.asList("open", "My File", "x"), Util.splitArguments("open \u201CMy  File\u201D x"));
        assertEquals(java.util.Arrays.asList("a", "rest of it"), Util.splitArguments("a \"rest of it"));
        // sha256Hex gives upper-case hex: 64 characters for the 32-byte digest.
        assertEquals("9F86D081884C7D659A2FEAA0C55AD015A3BF4F1B2B0B822CD15D6C15B0F00A08", Util.sha256Hex("test"));
    }
}
