/*
 * Tests what DataManager keeps across a restart, the upgrade of old saved files, and which app
 * messages it shows, starting the app with TestApp against a StubServer. closeDialogs drives each
 * run: it advances the main looper, answers each dialog still showing with OK and returns their
 * messages. This lets tests assert on prompts without knowing when they appear. Restarts go
 * through TestApp.leave, then TestApp.launch, and in-memory fields are changed in between so that
 * what is read afterwards must come from saved files.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import com.draritia.pppbase.models.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import pppserver.StubServer;

/**
 * DataManager's jobs: state kept across a restart and the old saved data upgraded once (job 19),
 * and the app messages' rules (job 15), run through the tabs activity against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private StubServer server;
    private TabsFragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
    }

    @After
    public void stopAll() {
        server.stop();
    }

    /** Lets background work and the UI thread settle, then answers each dialog with OK. */
    private List<String> closeDialogs() {
        // Forty rounds of 250 ms of looper time plus a 50 ms real sleep give background work about
        // 2 s of wall time to post its dialogs.
        List<String> shown = new ArrayList<>();
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // An interrupt ends the loop early and returns what was seen so far.
            try { Thread.sleep(50); } catch (InterruptedException e) { return shown; }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the newest dialog is looked at, so at most one is answered per round. No
            // dialog, or one no longer showing, skips to the next round.
            if (dialog == null || !dialog.isShowing()) continue;
            shown.add(String.valueOf(shadowOf(dialog).getMessage()));
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // A positive button that is still disabled is enabled by advancing the looper 3 s
            // before the click.
            if (!ok.isEnabled()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ok.performClick();
            // Dismissing after the click keeps a dialog that the click left open from being
            // answered again in the next round.
            dialog.dismiss();
        }
        return shown;
    }

    /**
     * Builds a message with the other fields fixed, so tests vary only the version bounds and the
     * set meta. A null leaves that limit open.
     */
    private static Message message(String text, Integer minVersion, Integer maxVersion, Integer setMeta) {
        return new Message(text, false, true, minVersion, maxVersion, "2099-12-31", setMeta);
    }

    @Test
    public void stateKeptAcrossRestart() {
        activity = TestApp.start(server);
        closeDialogs();
        SetManager downloaded = TestApp.activate(activity, 101);
        // Any one node uid of the downloaded set serves as both the favorite and the noted
        // document.
        int uid = downloaded.getContentNodes().keySet().iterator().next();
        SetMetaManager.UserSuppliedData data = downloaded.getSetMetaManager().getUserSuppliedData();
        data.getFavorites().add(uid);
        data.getNotes().put(uid, "Bring the long board");
        // Saved before leave so the restart can load favorites and notes from disk.
        downloaded.getSetMetaManager().saveUserSuppliedData();
        DataManager dm = DataManager.shared();
        String server = dm.useServer;
        dm.acceptedTOSVersion = dm.termsOfServiceVersion;
        dm.setMessageIgnored("Ignored before the restart", true, false);
        TestApp.leave();

        // What is in memory now differs from what was saved; the restart reads app.data back.
        dm.useServer = server + "elsewhere/";
        dm.acceptedTOSVersion = "";
        dm.resetIgnoredMessages();
        activity = TestApp.launch();
        List<String> shown = closeDialogs();

        // The terms prompt, whose message begins "Effective ", must not appear, because the
        // accepted version was saved.
        assertFalse("no terms prompt", shown.stream().anyMatch(m -> m.startsWith("Effective ")));
        // DataManager.shared() is read again after the restart rather than reusing dm.
        dm = DataManager.shared();
        assertEquals(server, dm.useServer);
        assertEquals(dm.termsOfServiceVersion, dm.acceptedTOSVersion);
        assertTrue(dm.isMessageIgnored("Ignored before the restart"));
        SetManager active = DataManager.getActiveSet();
        assertEquals(101, active.getDocumentSet().getSetMeta());
        assertTrue(active.getRootNode() != null);
        assertTrue(active.getSetMetaManager().getUserSuppliedData().getFavorites().contains(uid));
        assertEquals("Bring the long board", active.getSetMetaManager().getUserSuppliedData().getNotes().get(uid));
        // The Settings tab lists the sets as soon as it opens.
        activity.tabHost.setCurrentTabByTag("Settings");
        closeDialogs();
        IndexListAdapter sets = (IndexListAdapter) DataManager.getSettingsFragment().getListAdapter();
        // positionOf finds the active set's row in the Settings list, and that row's item must
        // carry id 101.
        assertEquals(101, sets.getItem(sets.positionOf(active.getSetMetaManager())).getId());
    }

    @Test
    public void oldSavedDataUpgradedOnce() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // dict has the shape of an old serialized set entry. ID becomes the set meta id (42) and
        // pk the document set id (4200), as the assertions below check.
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("ID", 42);
        dict.put("category", "Old Region");
        dict.put("county", "Old County");
        dict.put("pk", 4200);
        dict.put("majorVersion", "1");
        dict.put("minorVersion", "0");
        dict.put("revisionVersion", "0");
        dict.put("pubLevel", 1);
        HashMap<String, Object> date = new HashMap<>();
        date.put("date", "2020-01-01T00:00:00");
        dict.put("date", new ArrayList<>(Arrays.asList(date)));
        HashMap<String, Object> state = new HashMap<>();
        // The active set and a second one are downloaded in the old form: each folder holds toc.xml and its files.
        HashMap<String, Object> second = new HashMap<>(dict);
        // The second entry differs only in ID and pk, giving set meta 43 over documents 4300.
        second.put("ID", 43);
        second.put("pk", 4300);
        // The folders are named by pk, and each is filled with a copy of one stub set's files.
        for (String pk : new String[] {"4200", "4300"}) {
            File oldSet = new File(files, "sets/" + pk);
            oldSet.mkdirs();
            for (File f : new File("stubs/data/sets/101/1001").listFiles()) Files.copy(f.toPath(), new File(oldSet, f.getName()).toPath());
        }
        state.put("sets", new ArrayList<>(Arrays.asList(dict, second)));
        // activeSet names the set by its ID, not by its pk.
        state.put("activeSet", 42);
        state.put("acceptedTOSVersion", "2026-01-01");
        // state.dat and custom.dat are written with Java serialization. custom.dat sits in a
        // folder named by the set meta id padded to six digits.
        writeObject(new File(files, "state.dat"), state);
        HashMap<String, Object> custom = new HashMap<>();
        // Favorites are saved as 12, 11, unsorted, and later assertions require that order to
        // survive the upgrade.
        custom.put("favorites", new ArrayList<>(Arrays.asList(12, 11)));
        HashMap<Integer, String> notes = new HashMap<>();
        notes.put(12, "Old note");
        custom.put("notes", notes);
        File customFile = new File(files, "custom/000042/custom.dat");
        writeObject(customFile, custom);
        // The legacy encrypted preferences hold a token that the server knows.
        String token = TestApp.signIn(server, "medic1", "alder-pass");
        // The token goes under authToken in encrypted preferences named secure_prefs, and after
        // the upgrade authTokenFromKeychain must return it.
        EncryptedSharedPreferences.create(RuntimeEnvironment.getApplication(), "secure_prefs",
                new MasterKey.Builder(RuntimeEnvironment.getApplication()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                .edit().putString("authToken", token).commit();

        activity = TestApp.start(server);
        List<String> shown = closeDialogs();
        SetMetaManager upgraded = DataManager.shared().getSetMetaManager(42);
        // The upgraded set's name comes from the old county field, not from category.
        assertEquals("Old County", upgraded.getSetMeta().getSetName());
        assertEquals(4200, upgraded.getManager().getDocumentSet().getId());
        assertEquals(Arrays.asList(12, 11), upgraded.getUserSuppliedData().getFavorites());
        assertEquals("Old note", upgraded.getUserSuppliedData().getNotes().get(12));
        // The Favorites tab lists the old favorites (12, 11), documents of the active set's toc.xml, at once.
        activity.tabHost.setCurrentTabByTag("Favorites");
        closeDialogs();
        // Favorites 12 and 11 must resolve, in that order, to document titles from the copied
        // toc.xml.
        assertEquals(Arrays.asList("Airway Management", "Cardiac Arrest"), TestApp.names(DataManager.getFavoritesFragment()));
        // The terms accepted before the upgrade are the server's: they are not asked again.
        assertTrue(shown.stream().noneMatch(m -> m.contains("Effective 2026-01-01")));
        // The upgrade writes app.data, which the second start below reads instead of the old
        // files.
        assertTrue(new File(files, "app.data").exists());
        assertEquals(token, UserAccount.Companion.authTokenFromKeychain());
        File upgradeLog = new File(files, "logs/updateStateToCurrentVersion.log");
        // The upgrade's log file must mention set meta 42.
        assertTrue(new String(Files.readAllBytes(upgradeLog.toPath()), StandardCharsets.UTF_8).contains("[UPGRADE] Set meta 42"));
        // The second set is chosen in Settings: its tree loads and it becomes the active one.
        activity.tabHost.setCurrentTabByTag("Settings");
        closeDialogs();
        IndexListAdapter sets = (IndexListAdapter) DataManager.getSettingsFragment().getListAdapter();
        SetMetaManager chosen = DataManager.shared().getSetMetaManager(43);
        // Clicks the chosen set's row through the list view's shadow. Switching sets must then
        // show no dialog, which the empty list below checks.
        shadowOf(DataManager.getSettingsFragment().getListView()).performItemClick(sets.positionOf(chosen));
        assertEquals(Arrays.asList(), closeDialogs());
        assertEquals(chosen.getManager(), DataManager.getActiveSet());

        // A second start reads app.data: the old data is not upgraded again.
        custom.put("favorites", new ArrayList<>(Arrays.asList(1)));
        // custom.dat now holds favorite 1. If the second start upgraded again, set 42 would read
        // [1] instead of [12, 11].
        writeObject(customFile, custom);
        TestApp.leave();
        // Clearing the in-memory acceptance means the value checked after launch has to come from
        // app.data.
        DataManager.shared().acceptedTOSVersion = "";
        activity = TestApp.launch();
        assertTrue(closeDialogs().stream().noneMatch(m -> m.contains("Effective 2026-01-01")));
        assertEquals("2026-01-01", DataManager.shared().acceptedTOSVersion);
        assertEquals(Arrays.asList(12, 11), readFavorites(42));
    }

    /**
     * Reloads the set's user data from disk before reading it, so the result is what was saved
     * rather than what is held in memory.
     */
    private static List<Integer> readFavorites(int setMetaId) {
        SetMetaManager manager = DataManager.shared().getSetMetaManager(setMetaId);
        manager.loadUserSuppliedData();
        return manager.getUserSuppliedData().getFavorites();
    }

    /**
     * Creates any missing parent folders, then replaces the file with one serialized object.
     */
    private static void writeObject(File file, Object value) throws Exception {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        }
    }

    @Test
    public void ignoredMessageStaysHiddenUntilReset() {
        activity = TestApp.start(server);
        closeDialogs();
        DataManager dm = DataManager.shared();
        // The list is replaced with one message that has no version or set limits, and ignored
        // messages are reset, so exactly one candidate is left.
        dm.messages.clear();
        dm.messages.add(message("Road closures this week", null, null, null));
        dm.resetIgnoredMessages();

        assertTrue(dm.showAppMessages());
        // Idling lets the message dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Road closures this week", String.valueOf(shadowOf(dialog).getMessage()));
        // The neutral button ignores the message, so the next showAppMessages call finds nothing
        // to show.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dm.showAppMessages());
        // saveState before leave puts the ignored flag on disk, so it still hides the message
        // after the restart.
        dm.saveState();
        TestApp.leave();
        activity = TestApp.launch();
        closeDialogs();
        assertFalse(DataManager.shared().showAppMessages());

        DataManager.shared().resetIgnoredMessages();
        // After the reset the message is a candidate again, and closeDialogs sees it shown.
        assertTrue(DataManager.shared().showAppMessages());
        assertTrue(closeDialogs().contains("Road closures this week"));
    }

    @Test
    public void appMessagesFitAppVersionAndActiveSet() {
        activity = TestApp.start(server);
        closeDialogs();
        DataManager dm = DataManager.shared();
        // The bounds are relative to the app's versionCode, and only the message with min = max =
        // version fits. The others need version + 1 or above, version - 1 or below, an active set
        // meta 999, or the other platform.
        int version = Util.getPackageInfoOrEmpty().versionCode;
        dm.messages.clear();
        dm.messages.add(message("For this version", version, version, null));
        dm.messages.add(message("For a newer app", version + 1, null, null));
        dm.messages.add(message("For an older app", null, version - 1, null));
        dm.messages.add(message("For another set", null, null, 999));
        // This differs from message() only in the third argument, false here, and it must not be
        // shown.
        dm.messages.add(new Message("For another platform", false, false, null, null, "2099-12-31", null));
        dm.resetIgnoredMessages();

        assertTrue(dm.showAppMessages());
        // Only the test's messages, which all start with "For ", are kept, so other dialogs
        // answered by closeDialogs do not count.
        assertEquals(Arrays.asList("For this version"), closeDialogs().stream()
                .filter(m -> m.startsWith("For ")).collect(Collectors.toList()));
        // Each message shows once a run.
        assertFalse(dm.showAppMessages());
    }
}
