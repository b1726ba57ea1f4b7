/*
 * Gathers static Android helpers used across the app: resource and context lookups that all
 * resolve through the tab activity from DataManager, file location resolution, caller-tagged
 * logging, network and screen queries, and several dialogs. User-facing errors and notices flow
 * from logError, logErrorForProtocol, showError and debugLog into enqueueMessage, which feeds one
 * popup at a time through MessageHandler to showMessageDialog. That queue moves on only from the
 * popup's buttons or from resumeQueuedMessages. The static fields are shared state: the message
 * queue and pending slot, the cached app name and target id, the build variant, the external
 * storage flag and the terms-of-service listener lists. registerStorageReceiver sets the storage
 * flag that LegacyExternal paths read, and setBuildVariant or setDebugMode sets the variant that
 * the debug checks compare against.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.draritia.pppbase.models.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Utilities class -- wraps a bunch of stuff necessary for android but not specific to the presentation layer.
 */
public abstract class Util {
    /**
     * Holds the receiver from registerStorageReceiver so unregisterStorageReceiver can pass the
     * same instance back to the context.
     */
    private static BroadcastReceiver storageReceiver;
    /**
     * Cache for getAppName; null until the first call derives the name from the package name.
     */
    private static String appName;
    /**
     * Cache for getTargetId: null means the resource lookup has not run yet, and -1 means the app
     * defines no "target" integer.
     */
    private static Integer targetId = null;
    /**
     * Compared against the beta, debug and release codes read from integer resources; it stays 0
     * until setBuildVariant or setDebugMode runs.
     */
    private static int buildVariant;
    /**
     * Set by the first reportFatalError call and never cleared, so every later fatal report
     * returns at once.
     */
    private static Handler fatalHandler;
    /**
     * True when the external storage state is mounted or mounted read-only; kept current by the
     * storage receiver and read by getExternalFile.
     */
    static boolean externalStorageAvailable;
    /**
     * Listeners from every showTermsOfServiceDialog call made while one prompt is open; all of
     * them run on the user's answer, and then both lists are cleared together. The lists are raw,
     * so entries are cast back to OnClickListener when read.
     */
    private static List tosAcceptListeners;
    private static List tosDeclineListeners;

    // Message usage
    private static ArrayList<Message> queuedMessages = new ArrayList<>();
    /**
     * Created when the class is initialised with no looper argument, so it delivers on the looper
     * of the thread that first loads Util; enqueueMessage and the dialog buttons send to it, and
     * each message it handles shows one popup.
     */
    private static Handler messageHandler = new MessageHandler();
    /**
     * Copy of the message whose dialog is showing, or null when none is; a non-null value makes
     * enqueueMessage queue instead of send, and resumeQueuedMessages puts it back at the head of
     * the queue.
     */
    private static Message pendingMessage;
    /**
     * The message dialog last shown, kept so resumeQueuedMessages can dismiss it when its message
     * is requeued.
     */
    private static Dialog currentDialog;
    /**
     * The single download progress dialog; showProgress creates it when null, and clearProgress
     * dismisses it and sets it back to null.
     */
    private static ProgressDialog progressDialog;

    /**
     * Passes a null theme, so the color is read without resolving any theme attributes.
     */
    static int getColorResource(int id) {
        return ResourcesCompat.getColor(Util.getAppResources(), id, null);
    }

    static String getLabelText() {
        return Util.getAppResources().getText(R.string.c_api_key).toString();
    }

    /**
     * For app review accounts, adds a few random favorites when none exist yet.
     * @param manager The set to add favorites to.
     */
    public static void seedAppReviewFavorites(SetManager manager) {
        // Only logged-in app review accounts are seeded, and only while their favorites list is
        // still empty, so favorites the user has added are never topped up or replaced.
        if (UserAccount.isUserLoggedIn() && UserAccount.isAppReview()) {
            SetMetaManager.UserSuppliedData data = manager.getSetMetaManager().getUserSuppliedData();
            if (data.getFavorites().isEmpty()) {
                // Seeding Random with the set's seed makes the picks repeat for the same set,
                // because the same seed gives the same sequence of numbers.
                Random random = new Random(manager.getSetInfo().getSeed());
                List<Node> nodes = new ArrayList<>(manager.getNodes().values());
                int size = nodes.size();
                int min = Math.min(3, size);
                // Picks a count from min(3, size) to min(6, size) inclusive. With 10 nodes min is
                // 3 and nextInt(4) gives 0 to 3, so 3 to 6 favorites; with 2 nodes nextInt(1) is
                // 0, so exactly 2; with 0 nodes the count is 0 and the loop is skipped.
                int count = random.nextInt(Math.min(6, size) - min + 1) + min;
                while (count > 0) {
                    count--;
                    int nodeId;
                    // Pick a node that isn't a favorite yet.
                    do {
                        Node node = nodes.get(random.nextInt(size));
                        nodeId = node.getId();
                    } while (manager.getSetMetaManager().getUserSuppliedData().getFavorites().contains(nodeId));
                    // The count never exceeds the number of nodes, so while node ids differ an
                    // unpicked node remains and the retry loop above ends.
                    manager.getSetMetaManager().getUserSuppliedData().getFavorites().add(nodeId);
                }
                // The favorites are saved once after all picks rather than once per pick, and then
                // the favorites fragment is asked to rebuild.
                manager.getSetMetaManager().saveUserData();
                DataManager.getFavoritesFragment().rebuildFavorites();
            }
        }
    }

    /**
     * Builds the block that sendEmail appends: the debug header resource, the version label, the
     * active protocol's meta display name with the set display name in parentheses (or "None."),
     * and then the SDK level and device fields from Build.
     */
    static String buildDebugInfo() {
        String s = "Please leave the following debug information:\n";
        s += Util.getDebugHeaderText() + "\n";
        s += "VERSION: " + Util.getVersionLabel() + " \n";

        s += "Active Protocol: ";
        if (DataManager.getActiveSet() != null) {
            s += DataManager.getActiveSet().getSetMetaManager().getDisplayName() + " (";
            s += DataManager.getActiveSet().getDisplayName() + ")\n";
        } else {
            s += "None.\n";
        }

        s += "OS: " + Build.VERSION.SDK_INT + "\n";
        s += "MODEL: " + Build.MODEL + "\n";
        s += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
        s += "PRODUCT: " + Build.PRODUCT + "\n";

        return s;
    }

    /**
     * Switches tabs through runOnUiThread, so it can be called from any thread; "Protocols" must
     * match the tag the tab was added under.
     */
    public static void showProtocolsTab() {
        final TabsFragmentActivity activity = DataManager.requireTabActivity();
        activity.runOnUiThread(() -> activity.tabHost.setCurrentTabByTag("Protocols"));
    }

    /**
     * Util to get a file reference
     * @param file The file name.
     * @param location The storage location.
     * @return A file reference or null if arguments are invalid.
     */
    static File resolveFile(String file, StorageLocation location) {
        // A null name yields null. A leading '/' marks an absolute path, which is used as it is
        // and the location is ignored, so "/a/b.txt" with Cache still resolves to /a/b.txt.
        if (file == null) {
            return null;
        }
        if (file.length() > 0 && file.charAt(0) == '/') {
            return new File(file);
        }

        File ret;
        // Relative names go under the directory for the location, so "img/a.png" with Internal
        // becomes img/a.png inside the files dir. None is a caller error and is logged, and
        // LegacyExternal can also give null when external storage is unavailable.
        switch (location) {
            case None:
                Util.logError("Attempting to get file with storage location None.");
                return null;
            case Internal:
                ret = new File(Util.getAppContext().getFilesDir(), file);
                break;
            case External:
                ret = new File(Util.getAppContext().getExternalFilesDir(null), file);
                break;
            case LegacyExternal:
                ret = Util.getExternalFile(file);
                break;
            case Cache:
                ret = new File(Util.getAppContext().getCacheDir(), file);
                break;
            default:
                return null;
        }

        return ret;
    }

    /**
     * Same as showProtocolsTab, but for the tab tagged "Settings".
     */
    public static void showSettingsTab() {
        final TabsFragmentActivity activity = DataManager.requireTabActivity();
        activity.runOnUiThread(() -> activity.tabHost.setCurrentTabByTag("Settings"));
    }

    /**
     * Util to open a data file as a read stream
     * @param file The target file.
     * @return The file stream or null if invalid.
     */
    static FileInputStream openFileStream(File file) {
        // A null or missing file returns null without logging; only an open failure on an existing
        // file is logged through logException.
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(file);
        }
        catch(IOException ex) {
            Util.logException(ex);
            return null;
        }

    }

    /** Parses a string into arguments, keeping quoted segments together
     *
     * @param s String to split.
     * @return The arguments
     */
    public static ArrayList splitArguments(String s) {
        // A token is either a quoted run, in which straight and both curly double quotes are
        // interchangeable, or a run of non-space characters. The closing quote is optional, so an
        // unterminated quote takes the rest of the string. Example: say “hello  world” now gives
        // [say, hello world, now], and the double space inside the quotes collapses to one. A
        // quote inside a word, as in ab"cd, stays part of that word, because \S+ takes the word
        // whole.
        ArrayList<String> list = new ArrayList<String>();

        Matcher m = Pattern.compile("[\"\u201C\u201D]([^\"\u201C\u201D]*)[\"\u201C\u201D]?|(\\S+)").matcher(s);

        while (m.find()) {
            String param;
            if (m.group(1) != null) {
                // Quoted. Add group 1 and trim spaces.
                param = m.group(1).trim();

                // Smart quoting or double spaces screw up the matcher. So remove extra spaces.
                param = param.replaceAll("\\s+", " ");
            }
            else {
                // Not quoted.  Just add.
                param = m.group(2).trim();
            }

            // Empty quotes, or quotes holding only spaces, give an empty string after trimming and
            // are dropped.
            if (!param.isEmpty()) {
                list.add(param);
            }
        }

        return list;
    }

    /**
     * Load a drawable, scaling down if greater than a max height
     * @param file The file name.
     * @param maxHeight The maximum height.
     * @return The drawable
     */
    static Drawable loadScaledDrawable(String file, int maxHeight) {
        // The file name is taken as relative to the active set's directory. A file that cannot be
        // decoded makes createFromPath return null, and that null is passed on.
        Drawable d = Drawable.createFromPath(new File(DataManager.getActiveSet().getSetDirectory(), file).getAbsolutePath());
        if (d == null) {
            return null;
        }
        // Without Resources the bitmap would be scaled to 160 dpi: it keeps its pixel size instead.
        if (d instanceof BitmapDrawable) ((BitmapDrawable) d).setTargetDensity(Util.getAppResources().getDisplayMetrics());

        // Usual case
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Scales both sides by the same ratio, so the aspect is kept. Example: with maxHeight 500
        // and an image 800 wide and 1000 high, the ratio is 0.5 and the bounds become 400 by 500.
        // Images at or below maxHeight keep their intrinsic size, and the int casts truncate, so
        // 333.9 becomes 333.
        if (d.getIntrinsicHeight() > maxHeight) {

            float ratio = ((float) maxHeight) / d.getIntrinsicHeight();
            int originalHeight = d.getIntrinsicHeight();
            int originalWidth = d.getIntrinsicWidth();
            int newHeight = (int) (originalHeight * ratio);
            int newWidth = (int) (originalWidth * ratio);

            d.setBounds(0, 0, newWidth, newHeight);
        }

        return d;
    }

    /**
     * getRealMetrics reports the full display size including system bars, and the larger side is
     * returned whatever the orientation: 1080 by 2400 gives 2400.
     */
    static int getMaxScreenDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        DataManager.requireTabActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Builds a path of the form external storage root, then appSubdirectory, then the file.
     * Returns null for a null name, when the flag from updateExternalStorageState is false, or
     * when no storage directory is reported.
     */
    private static File getExternalFile(String file) {
        if (file == null) {
            return null;
        }
        if (!Util.externalStorageAvailable) {
            Util.logDebug("No external storage available.");
            return null;
        }

        File extDir = Environment.getExternalStorageDirectory();
        if (extDir == null) {
            Util.logDebug("No external files dir.");
            return null;
        }

        String path = extDir.getAbsolutePath() + "/" + Util.getAppSubdirectory();
        File ret = new File(path, file);

        return ret;
    }

    /**
     * The build type integer from resources, which getVersionLabel compares with the beta and
     * debug codes; unlike buildVariant it cannot change at run time.
     */
    static int getBuildCode() {
        return Util.getAppContext().getResources().getInteger(R.integer.build_type);
    }

    /**
     * Never returns null: when the package lookup fails, the exception is logged and a blank
     * PackageInfo with default field values is returned, so its versionName can be null.
     */
    static PackageInfo getPackageInfoOrEmpty() {
        PackageInfo ret;
        try {
            ret = Util.getAppContext().getPackageManager().getPackageInfo(Util.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Util.logException(e);
            ret = new PackageInfo();
        }

        return ret;
    }

    /**
     * The smaller side of the full display: 1080 by 2400 gives 1080.
     */
    static int getMinScreenDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        DataManager.requireTabActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * The resource text is used as a java.util.Formatter pattern, so a literal percent sign in it
     * must be written as %% even when no args are passed.
     */
    static String getFormattedString(int id, Object... args) {
        String fmt = Util.getAppResources().getText(id).toString();
        return String.format(fmt, args);
    }

    /**
     * The lookup by name runs only once. The result, or -1 when the app defines no "target"
     * integer, is cached in targetId for later calls and for hasTargetId.
     */
    static int getTargetId() {
        if (targetId == null) {
            int resId = Util.getAppResources().getIdentifier("target", "integer", Util.getAppContext().getPackageName());
            if (resId == 0) {
                // No custom target id defined.
                targetId = -1;
            }
            else {
                targetId = Util.getAppResources().getInteger(resId);
            }
        }

        return targetId;
    }

    static String getAboutText() {
        return Util.getAppResources().getText(R.string.about).toString();
    }

    /**
     * Looks up an optional string by name. getIdentifier returns 0 when the app does not define
     * the string, and in that case null is returned.
     */
    static String getTosOverride() {
        int resId = Util.getAppResources().getIdentifier("TOSOverride", "string", Util.getAppContext().getPackageName());
        if (resId == 0) {
            return null;
        }
        return Util.getAppResources().getString(resId);
    }

    /**
     * Same optional lookup as getTosOverride, for the "TOSPreface" string.
     */
    static String getTosPreface() {
        int resId = Util.getAppResources().getIdentifier("TOSPreface", "string", Util.getAppContext().getPackageName());
        if (resId == 0) {
            return null;
        }
        return Util.getAppResources().getString(resId);
    }

    /**
     * Usable bytes on the volume that holds the internal files directory; chooseStorageLocation
     * compares this with the size it needs.
     */
    static long getFreeInternalSpace() {
        return Util.getAppContext().getFilesDir().getUsableSpace();
    }

    /**
     * The current activity comes from the PPPApplication object, and callers such as
     * promptPassword, showProgress and showMessageDialog treat a null result as no activity.
     */
    static Activity getCurrentActivity() {
        final PPPApplication app = (PPPApplication) getAppContext().getApplicationContext();
        return app.getCurrentActivity();
    }

    /**
     * A non-zero is_tablet_layout integer means the tablet layout; the value can differ by
     * resource qualifier.
     */
    static boolean isTabletLayout() {
        return Util.getAppContext().getResources().getInteger(R.integer.is_tablet_layout) != 0;
    }

    /**
     * Compares the run-time buildVariant rather than the build_type resource, so setDebugMode can
     * turn beta or debug behaviour on or off.
     */
    static boolean isBetaOrDebugBuild() {
        return buildVariant == getBetaBuildCode() || buildVariant == getDebugBuildCode();
    }

    static boolean isDebugBuild() {
        return buildVariant == getDebugBuildCode();
    }

    /**
     * Requires a connectivity service, an active network, and that network to be both available
     * and connected; a missing service simply yields false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                Util.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Unlike isNetworkAvailable, a missing connectivity service is raised as a fatal error rather
     * than returned quietly, and only the connected state is checked.
     */
    static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                Util.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Util.reportFatalError("CONNECTIVITY_SERVICE is null");
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    static boolean isLargeScreen() {
        // Masks the size bits out of screenLayout; large and xlarge screens both compare at or
        // above SCREENLAYOUT_SIZE_LARGE.
        int size = DataManager.requireTabActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * -1 is the marker getTargetId stores when no target integer exists.
     */
    static boolean hasTargetId() {
        return Util.getTargetId() != -1;
    }

    /**
     * Any string is parsed into a URI and viewed. When no activity can handle it, the user sees a
     * short toast instead of an exception.
     */
    static void openUrl(CharSequence url) {
        final String urlString = url.toString();
        final Uri uri = Uri.parse(urlString);
        final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        try {
            Util.getCurrentActivity().startActivity(launchBrowser);
        } catch (android.content.ActivityNotFoundException ex) {
            Util.showToast("Invalid URL in link.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Logs where the caller of logCallerTrace sits. The code takes stack frame 3 as that caller,
     * so this must be called directly and not through another helper.
     */
    static void logCallerTrace() {
        StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
        String info = "(" + steArray[3].getFileName() + ":" + steArray[3].getLineNumber() + ") ";
        info += steArray[3].getMethodName();
        Util.logMessage("d", "PPP", "LOG: " + info + "\n");
    }

    /**
     * Uses the same frame-3 caller lookup as logCallerTrace and appends the message.
     */
    static void logDebug(String message) {
        StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
        String info = "(" + steArray[3].getFileName() + ":" + steArray[3].getLineNumber() + ") ";
        info += steArray[3].getMethodName() + ": " + message;
        Util.logMessage("d", "PPP", "LOG: " + info + "\n");
    }

    /**
     * Walks the stack from the top and picks the first frame from this app's package that has a
     * file name and a class name without Util, Thread or Handler. Example: tag "PPP" logged from
     * code in SetManager.java gives "PPP/SetManager". If no frame fits, or the walk throws, the
     * tag comes back unchanged.
     */
    private static String buildLogTag(String appendedTag) {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            for (StackTraceElement ste : stack) {
                String className = ste.getClassName();
                String fileName = ste.getFileName();

                if (fileName != null &&
                        !className.contains("Util") &&
                        !className.contains("Thread") &&
                        !className.contains("Handler") &&
                        className.startsWith("com.draritia.pppbase")) {

                    String tag = appendedTag;
                    // Strips both Java and Kotlin extensions, so the tag shows the bare file name.
                    String cleanName = fileName.replace(".java", "").replace(".kt", "");
                    tag += "/" + cleanName;
                    return tag;
                }
            }
        } catch (Exception ignored) {
        }

        return appendedTag;
    }

    /**
     * Public log accepting pre-built message.  Use this method after constructing a message manually.
     * The calling file name is appended to the tag so logs can be filtered by caller.
     * @param level d, e, i, v, w or wtf; other values log at info level.
     * @param tag A tag showing what function the log is coming from.
     * @param message The message to log.
     */
    public static void logMessage(String level, String tag, String message) {
        // The tag is built here, on the caller's thread, because once the call is posted to the
        // main looper the stack no longer holds the caller's frames. Off the main thread the log
        // call is posted, so it appears only after the main thread finishes its current work.
        final String t = buildLogTag(tag);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logWithLevel(level, t, message);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> logWithLevel(level, t, message));
        }
    }

    /**
     * Levels are matched exactly and are case sensitive. Anything else, "E" included, is logged at
     * info level, with a line naming the unknown level written before the message.
     */
    private static void logWithLevel(String level, String tag, String message) {
        switch (level) {
            case "e":
                Log.e(tag, message);
                break;
            case "w":
                Log.w(tag, message);
                break;
            case "i":
                Log.i(tag, message);
                break;
            case "d":
                Log.d(tag, message);
                break;
            case "v":
                Log.v(tag, message);
                break;
            case "wtf":
                Log.wtf(tag, message);
                break;
            default:
                Log.i(tag, "Unknown log level: " + level + ". Message:");
                Log.i(tag, message);
                break;

        }
    }

    /**
     * Given a message, pop up a play store link
     * @param title The dialog title.
     * @param message The message.
     * @param app The play store link.
     */
    static void showPlayStoreDialog(int title, String message, String app) {
        // The builder is made on the calling thread with the current activity; only create and
        // show run on the UI thread. The positive button passes the link to openUrl, and both
        // buttons dismiss the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(Util.getCurrentActivity());
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(true)
                .setPositiveButton("Google Play", (dialog, id) -> {
                    Util.openUrl(app);
                    dialog.dismiss();
                })
                .setNegativeButton("OK", (dialog, id) -> dialog.dismiss());

        DataManager.requireTabActivity().runOnUiThread(() -> {
            final Dialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * Prompt the user for a password, needed for some protocols.
     */
    static boolean promptPassword(int message) {
        // Returns true when the set can be viewed now: no password is needed, the user is verified
        // for this protocol id, or the contents are stripped. Returns false while a prompt is
        // showing, so callers cannot learn the outcome from the return value.
        final SetManager setManager = DataManager.getActiveSet();
        if (setManager == null) {
            Util.logError("Prompting for restricted password without an active set.");
            return false;
        }

        if (!Util.isPasswordRequired(setManager.getSetMetaManager())) {
            return true;
        }
        if (UserAccount.isUserVerified(setManager.getSetMetaManager().getId())) {
            return true;
        }

        if (setManager.isStripped() || setManager.getSetMetaManager().getHasStrippedContacts()) {
            return true;
        }

        // With no activity no prompt can be shown, so the set stays locked for now.
        if (Util.getCurrentActivity() == null) {
            return false;
        }

        // The EditText is the dialog's single-line input, and its keyboard action key is labelled
        // "Done"; the dialog's Cancel button only closes it.
        final EditText input = new EditText(Util.getCurrentActivity());
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        input.setLayoutParams(lp);

        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(Util.getCurrentActivity());
        inputAlert.setMessage(message)
                .setTitle(R.string.pw_prompt_title)
                .setCancelable(true)
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The hash of the typed text is stored as the set name. isPasswordRequired
                        // compares the password SHA with that name, ignoring case, so a matching
                        // entry unlocks the set for later checks.
                        String sha = Util.sha256Hex(input.getText().toString());
                        setManager.getSetMetaManager().setName(sha);
                        String validSha = setManager.getSetMetaManager().getPasswordInfo().getPasswordSha();
                        // Without a stored SHA nothing can be compared, so the user is told, and
                        // this path returns before state is saved.
                        if (validSha == null) {
                            Util.showToast(Util.getFormattedString(R.string.pw_missing), Toast.LENGTH_LONG);
                            return;
                        }
                        // A wrong entry opens a new prompt with the pw_wrong message; state is
                        // saved after both the wrong and the correct branch.
                        if (!sha.equalsIgnoreCase(validSha)) {
                            // Wrong password. Start over.
                            Util.promptPassword(R.string.pw_wrong);
                        } else {
                            Util.showToast(Util.getFormattedString(R.string.pw_correct), Toast.LENGTH_LONG);
                        }

                        DataManager.shared().saveState();

                    }
                });
        final AlertDialog alert = inputAlert.create();
        alert.show();

        // Set on the created dialog's window so that the layout resizes above the soft keyboard.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return false;
    }

    /**
     * Shortcut that binds the prompt to the current activity.
     */
    static void showTermsOfService(DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onCancel) {
        Util.showTermsOfServiceDialog(onOK, onCancel, null);
    }

    /**
     * Queue up a popup message unless the user has chosen to ignore it.
     * @param title Title resource for the message
     * @param message Message resource
     * @param protocolId Optional protocol id.
     * @param canEmail Whether to offer an email button.
     * @param isError Currently unused.
     * @param ignoreOption Whether to offer an ignore button.
     * @param resetIgnored Whether to clear a previous ignore first.
     * @return True if the message was not ignored
     */
    static boolean queueMessageWithResId(int title, int message, Integer protocolId, boolean canEmail, boolean isError, boolean ignoreOption, boolean resetIgnored) {
        // The resource text goes through getFormattedString with no arguments, and then the same
        // ignore and queue rules as enqueueMessage apply.
        String msg = getFormattedString(message);

        return enqueueMessage(title, msg, protocolId, canEmail, isError, ignoreOption, resetIgnored);
    }

    /**
     * The ignore check is keyed by the message text passed here. Returns false only when the text
     * is ignored; true means the message was sent or queued, not that it has shown yet.
     */
    static boolean enqueueMessage(int title, String message, Integer protocolId, boolean canEmail, boolean isError, boolean ignoreOption, boolean resetIgnored) {
        DataManager manager = DataManager.shared();

        if (resetIgnored) {
            manager.setMessageIgnored(message, false, false);
        }

        if (manager.isMessageIgnored(message)) {
            // Ignored by the user
            return false;
        }

        // Message.obtain leaves the what code at 0, which is the code that
        // messageHandler.hasMessages(0) checks below. The bundle keys are the ones
        // showMessageDialog reads back.
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("messageString", message);
        data.putInt("subjectResId", title);
        data.putBoolean("email", canEmail);
        data.putBoolean("ignoreOption", ignoreOption);
        if (protocolId != null) {
            data.putInt("protocolId", protocolId);
        }
        msg.setData(data);

        // Messages are sent straight away only when nothing is queued, nothing is showing or on
        // its way to show, and an activity exists. Otherwise they wait, and the queue advances
        // only through a button on the showing dialog. The queue and the pending slot are only
        // touched on the main thread, so another thread hands this step over to it; a message
        // sent there goes to the front, where it would have stood if sent from that thread.
        final boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        Runnable sendOrQueue = () -> {
            if (queuedMessages.size() == 0 && Util.getCurrentActivity() != null && pendingMessage == null && !messageHandler.hasMessages(0)) {
                if (onMainThread) {
                    messageHandler.sendMessage(msg);
                } else {
                    messageHandler.sendMessageAtFrontOfQueue(msg);
                }
            } else {
                queuedMessages.add(msg);
            }
        };
        if (onMainThread) {
            sendOrQueue.run();
        } else {
            new Handler(Looper.getMainLooper()).post(sendOrQueue);
        }

        return true;
    }

    /**
     * Formats each byte as two hex digits. OR with 0x100 forces a three-digit hex string, and
     * substring(1, 3) drops the leading 1, so byte 0x0A gives "10a" and then "0a". The result is
     * 64 uppercase characters. If the algorithm is missing, the error is logged and an empty
     * string is returned.
     */
    static String sha256Hex(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            Util.logException(e);
            return "";
        }
        byte[] digest;
        digest = md.digest(text.getBytes());

        StringBuffer hexString = new StringBuffer();
        for (byte aDigest : digest) {
            hexString.append(Integer.toHexString(0xFF & aDigest | 0x100).substring(1, 3));
        }
        return hexString.toString().toUpperCase();
    }

    /**
     * Runs on messageHandler's looper. With no activity, the message goes back to the head of the
     * queue and the pending slot is cleared, so resumeQueuedMessages can show it later.
     */
    private static void showMessageDialog(final Message msg) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            // A copy is queued because the handler's message is recycled once handleMessage
            // returns.
            queuedMessages.add(0, Message.obtain(msg));
            pendingMessage = null;
            return;
        }

        Bundle data = msg.getData();
        String title = Util.getFormattedString(data.getInt("subjectResId"));
        final String messageStr = data.getString("messageString");
        final boolean ignoreOption = data.getBoolean("ignoreOption");
        final boolean email = data.getBoolean("email");

        final DataManager manager = DataManager.shared();
        // With the ignore option, the text is recorded through setMessageIgnored with true as the
        // third argument as soon as its dialog is built; the Ignore button records it again with
        // false.
        if (ignoreOption) {
            manager.setMessageIgnored(messageStr, true, true);
        }

        final View contentView;
        final CheckBox box = new CheckBox(activity);
        box.setChecked(true);
        // With email enabled, the dialog shows a checkbox, checked by default, beside the
        // marketing label; its state goes to DebugReporter when Email is pressed.
        if (email) {
            final TextView emailLabel = new TextView(activity);
            emailLabel.setText(R.string.debug_email_marketing_string);
            final LinearLayout emailLayout = new LinearLayout(activity);
            emailLayout.setOrientation(LinearLayout.HORIZONTAL);
            emailLayout.addView(box);
            emailLayout.addView(emailLabel);
            contentView = emailLayout;
        } else {
            contentView = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so it closes only through a button, and each button is
        // where the queue advances; closing it any other way would leave pendingMessage set and
        // stop later messages from being sent.
        builder.setMessage(messageStr)
                .setTitle(title)
                .setCancelable(false)
                .setView(contentView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each button either sends the next queued message or, when the queue is
                        // empty, clears the pending slot so that enqueueMessage can send directly
                        // again.
                        if (!queuedMessages.isEmpty()) {
                            messageHandler.sendMessage(queuedMessages.remove(0));
                        } else {
                            pendingMessage = null;
                        }
                    }
                });

        if (ignoreOption) {
            builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marks the text ignored, so later enqueueMessage calls with the same text
                    // return false.
                    manager.setMessageIgnored(messageStr, true, false);
                    if (!queuedMessages.isEmpty()) {
                        messageHandler.sendMessage(queuedMessages.remove(0));
                    } else {
                        pendingMessage = null;
                    }
                    dialog.dismiss();
                }
            });
        }

        if (email) {
            builder.setNegativeButton("Email", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes the box's checked state, the title and the message text to
                    // DebugReporter together with the tab activity.
                    DebugReporter.sendDebugEmail(DataManager.requireTabActivity(), box.isChecked(), title, messageStr);
                    if (!queuedMessages.isEmpty()) {
                        messageHandler.sendMessage(queuedMessages.remove(0));
                    } else {
                        pendingMessage = null;
                    }
                    dialog.dismiss();
                }
            });
        }

        // Kept so that resumeQueuedMessages can dismiss this dialog.
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Send an email through the user's mail app.
     * @param address Optional recipient address.
     * @param subject Optional subject.
     * @param message Optional message.
     * @param includeDebugInfo True to append debug information to the message.
     * @param fileName Optional path of a file to attach.
     */
    static void sendEmail(String address, String subject, String message, boolean includeDebugInfo, String fileName) {
        // Intent implementation
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Debug info is appended first, so any attachment notes added below come after it.
        if (includeDebugInfo) {
            message += "\n\n" + Util.buildDebugInfo();
        }
        // The message/rfc822 type narrows the chooser to apps that handle mail messages.
        intent.setType("message/rfc822");
        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        }

        // The file is copied under its own name into the cache dir and shared through FileProvider
        // with the authority package name plus ".fileprovider", which the manifest must declare
        // with a path that covers the cache dir. A missing file or a copy error adds a note to the
        // body instead of failing.
        if (fileName != null) {
            File file = new File(fileName);
            String authority = Util.getCurrentActivity().getPackageName() + ".fileprovider";
            if (!file.exists()) {
                message += "\n\nAttachment does not exist: " + file.getAbsolutePath();
            }
            else {
                try {
                    File dst = Util.resolveFile(file.getName(), Util.StorageLocation.Cache);
                    FileUtils.copyFile(file, dst);
                    Uri contentUri = FileProvider.getUriForFile(Util.getAppContext(), authority, dst);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                }
                catch (IOException ex) {
                    message += "\n\nIOException attaching file: " + ex.getMessage();
                }

            }
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // The chooser lets the user pick a mail app; when none is installed, a short toast is
        // shown.
        try {
            Util.getCurrentActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(Util.getAppContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Frame 3 is taken as the caller here as well. Only beta or debug variants log the text and
     * pop it up with the email option through enqueueMessage; release runs drop it.
     */
    static void debugLog(String message) {
        StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
        String info = steArray[3].getMethodName() + " (";
        info += steArray[3].getFileName() + ":";
        info += steArray[3].getLineNumber() + ")";
        info += ":" + message;

        if (Util.isBetaOrDebugBuild()) {
            Util.logMessage("i", "PPP", "DEBUG: " + info + "\n");

            enqueueMessage(R.string.msg_e_debug, info, null, true, false, false, false);
        }
    }

    /**
     * Sets the variant that isDebugBuild and isBetaOrDebugBuild compare against; setDebugMode also
     * persists it.
     */
    static void setBuildVariant(int variant) {
        buildVariant = variant;
    }

    static int getBetaBuildCode() {
        return Util.getAppContext().getResources().getInteger(R.integer.build_type_beta);
    }

    /**
     * Requeue a message that is showing and resume showing queued messages.
     *
     * @param activity The activity resuming.
     */
    static void resumeQueuedMessages(Activity activity) {
        // If a dialog is showing, its message returns to the head of the queue and the dialog is
        // dismissed, so the message can reopen on the resumed activity.
        logDebug("Activity = " + activity);
        if (pendingMessage != null ){
            queuedMessages.add(0, pendingMessage);
            pendingMessage = null;
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
        // Sends the head only when an activity is given and nothing is already waiting in the
        // handler, so a second popup is not sent while one is on its way.
        if (activity != null && queuedMessages.size() > 0 && pendingMessage == null && !messageHandler.hasMessages(0)) {
            messageHandler.sendMessage(queuedMessages.remove(0));
        }
    }

    static int getDebugBuildCode() {
        return Util.getAppContext().getResources().getInteger(R.integer.build_type_debug);
    }

    /**
     * Registers with the app context so the receiver is not tied to one activity, then reads the
     * state once right away, because the broadcasts report only later changes.
     */
    static void registerStorageReceiver() {
        Util.logCallerTrace();

        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Util.logDebug("Storage: " + intent.getData());
                Util.updateExternalStorageState();
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // The media actions carry a file URI, and a filter without a data scheme would not match
        // intents that have data.
        filter.addDataScheme("file");
        Util.getAppContext().registerReceiver(storageReceiver, filter);
        updateExternalStorageState();
    }

    /**
     * The release build code from resources; debugModeNone returns it.
     */
    static int getReleaseBuildCode() { return Util.getAppContext().getResources().getInteger(R.integer.build_type_release); }

    static void unregisterStorageReceiver() {
        Util.logCallerTrace();

        // Unregistering a receiver that is not registered throws; that is logged and ignored, so a
        // second call does no harm.
        try {
            Util.getAppContext().unregisterReceiver(storageReceiver);
        }
        catch (Exception ex) {
            Util.logDebug("Exception: " + ex.getMessage());
        }
    }

    /**
     * Internal is chosen only when usable space is strictly greater than the requirement;
     * otherwise the result is None, which resolveFile rejects. Example: 100 MB needed with 2 GB
     * free gives Internal, while 2 GB needed with exactly 2 GB free gives None. The log rounds
     * both sizes down to whole MB.
     */
    static StorageLocation chooseStorageLocation(long requiredStorage) {
        Util.logDebug("dataSize: " + requiredStorage / 1024 / 1024 + "MB\n" +
                "Internal storage available: " + Util.getFreeInternalSpace() / 1024 / 1024 + "MB\n"
        );

        if (Util.getFreeInternalSpace() > requiredStorage) {
            return StorageLocation.Internal;
        }

        return StorageLocation.None;
    }

    /**
     * Uses the app context rather than an activity.
     */
    static void showToast(String toast, int length) {
        Toast.makeText(Util.getAppContext(), toast, length).show();
    }

    /**
     * Tags the error with the active set's protocol id when a set is active, and with null
     * otherwise.
     */
    static void logError(String message) {
        final SetManager activeSet = DataManager.getActiveSet();
        Integer id = null;
        if (activeSet != null) {
            id = activeSet.getSetMetaManager().getId();
        }
        Util.logErrorForProtocol(message, id);
    }

    /**
     *  Called on startup and on storage state changes.
     */
    private static void updateExternalStorageState() {
        // Mounted read-only still counts as available, because files can still be read.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageAvailable = true;
        }
        else {
            externalStorageAvailable = false;
        }

        Util.logDebug("External Storage = " + (externalStorageAvailable ? "Readable" : "Unavailable"));
    }

    /**
     * Standardized error log for errors that cause a recoverable failure.  Call this method
     * any time you write user facing error code and text.
     *
     * @param message The error message to set to the user.
     * @param protocolId optional
     */
    static void logErrorForProtocol(String message, Integer protocolId) {
        // Starts at frame 3 and skips frames whose file name contains "Util", so errors raised
        // through logError or logException report the first caller outside this file.
        final StackTraceElement[] steArray = Thread.currentThread().getStackTrace();

        int index = 3;
        while(steArray[index].getFileName().contains("Util")) {
            ++index;
        }

        String info = steArray[index].getMethodName() + " (";
        info += steArray[index].getFileName() + ":";
        info += steArray[index].getLineNumber() + ")";
        info += ":" + message;

        if (Util.isBetaOrDebugBuild()) {
            // Let's report all toasts.  Makes things hard to miss.
            Util.logMessage("e", "PPP", "ERROR: " + info + "\n");
        }

        // Pop up message to user
        Util.enqueueMessage(R.string.msg_s_no_show, info, protocolId, true, true, false, false);
    }

    /** Log exception with stack trace info, if available.
     *
     */
    static void logException(Exception ex) {
        // Frame 3 is taken as the caller. The message then goes through logError, so it also pops
        // up for the user.
        final String message = "Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString() + ":\n" + ex.toString();
        Util.logError(message);
        ex.printStackTrace();
    }

    /** Report a fatal error that will be intrusive and email logs
     * @param message The error message.
     */
    static void reportFatalError(String message) {
        // Only the first fatal error in a process is reported; later calls return here because
        // fatalHandler stays set.
        if (fatalHandler != null) {
            return;
        }
        // The handler is created without a looper argument, so the calling thread must have a
        // looper, and the dialog is shown on that thread.
        fatalHandler = new FatalErrorHandler();
        final StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
        String info = steArray[3].getMethodName() + " (";
        info += steArray[3].getFileName() + ":";
        info += steArray[3].getLineNumber() + ")";
        info += ":" + message + "\n";

        StringBuilder sb = new StringBuilder("FATAL ERROR: " + info);
        // Frames from 4 onward are the caller's callers; they are appended one per line under the
        // header line.
        for (int i = 4; i < steArray.length; ++i) {
            sb.append(steArray[i].toString());
            sb.append("\n");
        }
        final String messageString = sb.toString();

        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("messageString", messageString);
        msg.setData(data);

        fatalHandler.sendMessage(msg);
    }

    private static void showFatalErrorDialog(final Message msg) {
        // With no activity, the process exits at once with status 1 instead of showing a dialog.
        if (Util.getCurrentActivity() == null) {
            System.exit(1);
        }

        Bundle data = msg.getData();
        final String messageStr = data.getString("messageString");

        if (Util.isBetaOrDebugBuild()) {
            // Let's log all fatal errors regardless of email or not.  Makes them hard to miss.
            Util.logMessage("e", "PPP", messageStr);
        }

        final TabsFragmentActivity activity = DataManager.requireTabActivity();
        final CheckBox box = new CheckBox(activity);
        box.setChecked(true);

        final TextView emailLabel = new TextView(activity);
        emailLabel.setText(R.string.debug_email_marketing_string);
        final LinearLayout emailLayout = new LinearLayout(activity);
        emailLayout.setOrientation(LinearLayout.HORIZONTAL);
        emailLayout.addView(box);
        emailLayout.addView(emailLabel);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both buttons end the process with status 1; Email first passes the text and the checkbox
        // state to DebugReporter.
        builder.setMessage(messageStr)
                .setTitle("Fatal Error")
                .setCancelable(false)
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        System.exit(1);
                    }
                })
                .setNegativeButton("Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DebugReporter.sendDebugEmail(DataManager.requireTabActivity(), box.isChecked(), "Fatal Error", messageStr);
                        dialog.dismiss();
                        System.exit(1);
                    }
                });

        final AlertDialog errorDialog = builder.create();

        errorDialog.show();
    }

    /**
     * Show a terms of service prompt.  Safe to call multiple times before a response is given.
     * Requires that DataManager::shared.termsOfService have a value before call.
     *
     * @param onOK dialog click handler for OK.
     * @param onCancel dialog click handler for Cancel.
     * @param forcedActivity The activity to bind to.  If null, defaults to current activity.
     */
    static void showTermsOfServiceDialog(DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onCancel, final Activity forcedActivity) {
        final DataManager manager = DataManager.shared();

        // The lists are created lazily on first use and reused afterwards; they are emptied, not
        // discarded, after each answer.
        if (tosAcceptListeners == null) {
            tosAcceptListeners = new ArrayList();
        }

        if (tosDeclineListeners == null) {
            tosDeclineListeners = new ArrayList();
        }

        // A null onCancel is replaced by a listener that exits the process with status 0, so
        // declining ends the app.
        if (onCancel == null) {
            onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    System.exit(0);
                }
            };
        }

        // Each call adds its pair of listeners, and every call after the first, while the prompt
        // is open, returns here, so one dialog answers all callers.
        tosAcceptListeners.add(onOK);
        tosDeclineListeners.add(onCancel);

        if (tosAcceptListeners.size() > 1) {
            return;
        }

        Activity foregroundActivity = forcedActivity != null ? forcedActivity : Util.getCurrentActivity();
        // Without an activity, each decline listener runs with a null dialog and BUTTON_POSITIVE
        // as the button value, and the lists are emptied; with the default decline listener this
        // exits the app.
        if (foregroundActivity == null) {
            for (int i = 0; i < tosDeclineListeners.size(); ++i) {
                DialogInterface.OnClickListener cancel = (DialogInterface.OnClickListener) tosDeclineListeners.get(i);
                if (cancel != null) {
                    cancel.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
            tosAcceptListeners.clear();
            tosDeclineListeners.clear();
            return;
        }

        final AlertDialog.Builder tosAlert = new AlertDialog.Builder(foregroundActivity);
        // The version is captured now, so that accepting records the version the dialog showed.
        final String version = manager.termsOfServiceVersion;

        String preface = "Effective " + manager.termsOfServiceVersion + "\n\n";
        tosAlert.setMessage(preface + manager.termsOfService)
                .setTitle("Terms of Service")
                .setCancelable(false)
                .setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        manager.acceptedTOSVersion = version;
                        // Runs each accept listener, skipping nulls, and then clears both lists so
                        // that the next call shows a fresh prompt.
                        for (int i = 0; i < tosAcceptListeners.size(); ++i) {
                            DialogInterface.OnClickListener accept = (DialogInterface.OnClickListener) tosAcceptListeners.get(i);
                            if (accept != null) {
                                accept.onClick(dialog, id);
                            }
                        }
                        tosAcceptListeners.clear();
                        tosDeclineListeners.clear();

                    }
                })
                .setNegativeButton(manager.acceptedTOSVersion.equals(manager.termsOfServiceVersion) ? "Cancel" : "I Don't Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs each decline listener, skipping nulls, and clears both lists just
                        // as accepting does.
                        for (int i = 0; i < tosDeclineListeners.size(); ++i) {
                            DialogInterface.OnClickListener cancel = (DialogInterface.OnClickListener) tosDeclineListeners.get(i);
                            if (cancel != null) {
                                cancel.onClick(dialog, id);
                            }
                        }
                        tosAcceptListeners.clear();
                        tosDeclineListeners.clear();
                    }
                });

        AlertDialog terms = tosAlert.create();
        terms.show();

        // For a version not yet accepted, I Accept stays disabled for 3000 ms; the Handler binds
        // to the calling thread's looper, which must be the UI thread for the button change.
        if (!manager.acceptedTOSVersion.equals(manager.termsOfServiceVersion)) {
            final Button button = terms.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(false);

            Handler handler = new Handler();
            Runnable timerRunnable = new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                }
            };
            handler.postDelayed(timerRunnable, 3000);
        }
    }

    static ActivityManager getActivityManager() {
        return (ActivityManager) Util.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Every context and resource helper here goes through the tab activity from
     * DataManager.requireTabActivity().
     */
    static Context getAppContext() {
        return DataManager.requireTabActivity().getApplicationContext();
    }

    static String getDebugHeaderText() {
        return Util.getAppResources().getText(R.string.debug_header).toString();
    }

    static Resources getAppResources() {
        return Util.getAppContext().getResources();
    }

    /**
     * Returns null, after logging an error, when the app defines no appSubdirectory string.
     */
    static String getAppSubdirectory() {
        int resId = Util.getAppResources().getIdentifier("appSubdirectory", "string", Util.getAppContext().getPackageName());
        if (resId == 0) {
            Util.logError("Attempting to get app subdirectory for legacy external memory in an app that lacks the string.");
            return null;
        }
        return Util.getFormattedString(resId);
    }

    /**
     * Density in dots per inch from the tab activity's display metrics, for example 480 on an
     * xxhdpi screen.
     */
    public static int getDensityDpi() {
        return DataManager.requireTabActivity().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The suffix follows the build_type resource, not the run-time debug mode. Example:
     * versionName 2.1 in a beta build gives "2.1 beta".
     */
    static String getVersionLabel() {
        final PackageInfo pInfo = Util.getPackageInfoOrEmpty();
        String version = pInfo.versionName;

        if (Util.getBuildCode() == Util.getBetaBuildCode()) {
            version += " beta";
        }
        else if (Util.getBuildCode() == Util.getDebugBuildCode()) {
            version += " debug";
        }

        return version;
    }

    /**
     * Takes the last package segment, but when that segment is "beta" the one before it is used
     * instead. Example: a.b.agency.beta gives "agency", and a.b.agency also gives "agency". The
     * full package name sits in appName for a moment because the beta branch reads it from there.
     */
    static String getAppName() {
        if (Util.appName == null) {
            String name = Util.getAppContext().getPackageName();
            Util.appName = name;
            int index = name.lastIndexOf('.');
            name = name.substring(index + 1);

            if (name.equalsIgnoreCase("beta")) {
                index = appName.lastIndexOf('.', index - 1);
                name = appName.substring(index + 1, appName.lastIndexOf('.'));
            }

            Util.appName = name;
        }

        return Util.appName;
    }

    /**
     * @param set The set metadata to check
     * @return True if you need a password to view the set.
     */
    static boolean isPasswordRequired(SetMetaManager set) {
        // The SHA hash wins when present and is compared with the set name; otherwise the MD5 is
        // compared with getRestrictedMd5. Both comparisons ignore case, and a set with neither
        // hash needs no password.
        String passwordMd5 = set.getPasswordInfo().getPasswordMd5();
        String passwordSha = set.getPasswordInfo().getPasswordSha();
        boolean ret = false;
        if (passwordSha != null) {

            if (!(passwordSha.equalsIgnoreCase(set.getName()))) {
                ret = true;
            }

        } else if (passwordMd5 != null) {

            if (!(passwordMd5.equalsIgnoreCase(set.getRestrictedMd5()))) {
                ret = true;
            }

        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Dismisses the download progress dialog, if one is showing.
     */
    static void clearProgress() {
        // The field is cleared before the dismiss is posted, so a showProgress call in between
        // builds a new dialog rather than updating the one being dismissed.
        final ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null) {
            DataManager.requireTabActivity().runOnUiThread(dialog::dismiss);
        }
    }

    /**
     * Shows the progress of a download, reusing the dialog while one is showing.
     * @param message The text to show.
     * @param current The bytes downloaded so far.
     * @param total The bytes to download.
     */
    static void showProgress(final String message, final long current, final long total) {
        // Returns silently when there is no activity. The field is read and written only inside
        // the UI-thread block, so the null check and the creation happen on one thread.
        final Activity activity = Util.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                // a dialog shown without a message leaves its message view out
                progressDialog.setMessage(message);
                progressDialog.show();
            }
            progressDialog.setMessage(message);
            // Byte counts are narrowed to int, because the dialog takes int max and progress
            // values.
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) current);
        });
    }

    /**
     * A short notice for the user.
     * @param message String resource of the notice.
     */
    static void showNotice(int message) {
        // Shows the resource text as a long toast.
        Util.showToast(Util.getFormattedString(message), Toast.LENGTH_LONG);
    }

    static String getTermsUrl() {
        return Util.getFormattedString(R.string.url_terms);
    }

    static String getCopyrightUrl() {
        return Util.getFormattedString(R.string.url_copyright);
    }

    /**
     * @return True in the agency edition of the app, whose package name ends in "agency".
     */
    static boolean isAgencyApp() {
        // Relies on getAppName, so both the agency package and its beta package count as the
        // agency edition.
        return Util.getAppName().equalsIgnoreCase("agency");
    }

    /**
     * Shows an error to the user.
     * @param message The error text.
     */
    static void showError(String message) {
        // Takes the same popup path as logErrorForProtocol, but without the email button and
        // without logging.
        Util.enqueueMessage(R.string.msg_s_no_show, message, null, false, true, false, false);
    }

    /**
     * The debugMode names map onto the build code resources: none is release, then beta and debug.
     */
    static int debugModeNone() {
        return Util.getReleaseBuildCode();
    }

    static int debugModeBeta() {
        return Util.getBetaBuildCode();
    }

    static int debugModeDebug() {
        return Util.getDebugBuildCode();
    }

    /**
     * Returns the current variant, which setDebugMode can change at run time.
     */
    static int getDebugMode() {
        return buildVariant;
    }

    /**
     * Switches the debug mode, which stands in for the build variant, and keeps it in saved state.
     * @param mode debugModeNone, debugModeBeta or debugModeDebug.
     */
    static void setDebugMode(int mode) {
        // Sets the variant in memory, copies it to DataManager's debugMode field and saves state.
        Util.setBuildVariant(mode);
        DataManager.shared().debugMode = mode;
        DataManager.shared().saveState();
    }

    /**
     * resolveFile maps these as follows: Internal to the files dir, External to the app-specific
     * external dir, LegacyExternal to the app subdirectory under shared external storage, and
     * Cache to the cache dir; None is rejected.
     */
    enum StorageLocation {
        None,
        Internal,
        External,
        LegacyExternal,
        Cache,
    }

    /**
     * Shows queued message dialogs.
     */
    private static class MessageHandler extends Handler {
        /**
         * A copy is kept because the looper recycles msg after handleMessage returns, and holding
         * it as pending makes enqueueMessage queue new messages while this one shows.
         */
        @Override
        public void handleMessage(final Message msg) {
            Util.pendingMessage = Message.obtain(msg);
            showMessageDialog(msg);
        }
    }

    /**
     * Shows the fatal error dialog.
     */
    private static class FatalErrorHandler extends Handler {
        /**
         * Shows the fatal dialog for the single message that reportFatalError sends.
         */
        @Override
        public void handleMessage(final Message msg) {
            showFatalErrorDialog(msg);
        }
    }
}
