package com.draritia.pppbase;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;

import com.draritia.pppbase.models.Node;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import pppserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The tests' shared steps: the app started against the server stand-in, waits, set downloads. */
final class TestApp {
    private static ActivityController<TabsFragmentActivity> running;

    private TestApp() {
    }

    /** Points the app's server setting at the stand-in, then starts the tab activity. */
    static TabsFragmentActivity start(StubServer server) {
        DataManager.shared().useServer = "http://127.0.0.1:" + server.port() + "/";
        DataManager.shared().usePortal = DataManager.shared().useServer;
        return launch();
    }

    /** Starts the tab activity with the settings the app has now. */
    static TabsFragmentActivity launch() {
        running = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
        return running.get();
    }

    /** Leaves the running tab activity as the user does: pause (which saves app.data), stop, destroy. */
    static void leave() {
        running.pause().stop().destroy();
    }

    /** Signs a user in on the stand-in itself, as another install of the app did; returns the token. */
    static String signIn(StubServer server, String username, String password) throws IOException {
        HttpURLConnection signIn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/account/sign-in/").openConnection();
        signIn.setDoOutput(true);
        signIn.getOutputStream().write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        return new String(signIn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
    }

    /** The long names of the nodes a chapter list shows, in order. */
    static List<String> names(ChapterFragment list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Node) adapter.getItem(i)).getLongName());
        return names;
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            settle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Refreshes the index and, given a set id, downloads that set; returns whether it worked. */
    static boolean refresh(Activity activity, Integer setId) {
        boolean[] result = new boolean[2];
        SetMetaManager manager = setId == null ? null : DataManager.shared().getSetMetaManager(setId);
        DownloadManager.getSharedInstance().refreshIndex(manager, false, (ok, sm) -> {
            result[0] = true;
            result[1] = ok;
            return Unit.INSTANCE;
        }, activity);
        waitFor("the index or set " + setId, () -> result[0]);
        return result[1];
    }

    /** Downloads a set from the stand-in and makes it the active one, as Settings does. */
    static SetManager activate(Activity activity, int setId) {
        assertTrue("the index", refresh(activity, null));
        assertTrue("set " + setId, refresh(activity, setId));
        SetManager set = DataManager.shared().getSetMetaManager(setId).getManager();
        DataManager.setActiveSet(set, true);
        settle();
        return set;
    }
}
